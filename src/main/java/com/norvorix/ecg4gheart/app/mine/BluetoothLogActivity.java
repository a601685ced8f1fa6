/*
 * Shows a live, scrolling debug log of Bluetooth traffic fed by EventBus MsgEvents. onMsgEvent
 * appends lines for sent commands, received data, plain messages and connect and disconnect
 * events, keeping the newest 100. Buttons clear the list, drop the connection, or send one of four
 * status queries through BLEManager. Check boxes filter what gets recorded.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.util.TimeUtils;
import com.clj.fastble.data.BleDevice;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothLogActivity extends BaseActivity {

    private QMUITopBar topBar;
    private CheckBox checkClear;
    private CheckBox checkEcg;
    /**
     * When checked, each of these hides received lines of the matching kind.
     */
    private CheckBox checkLead, checkHr;
    private Button action;
    private Button disconnect;
    private Button btnClear;
    private CheckBox checkLock;

    private RecyclerView recyclerView;
    private LogListAdapter listAdapter;
    /**
     * Backs listAdapter; capped at 100 lines, with the oldest dropped first.
     */
    private List<String> stringList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events stop reaching the screen once
        // it is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_log;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle("蓝牙日志");
        checkEcg = findView(R.id.checkEcg);
        checkLead = findView(R.id.checkLead);
        btnClear = findView(R.id.btnClear);
        disconnect = findView(R.id.disconnect);
        checkHr = findView(R.id.checkHr);
        action = findView(R.id.action);
        checkLock = findView(R.id.checkLock);
        checkClear = findView(R.id.checkClear);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setBackgroundColor(getResources().getColor(R.color.black));
    }

    @Override
    protected void initData() {
        stringList = new ArrayList<>();
        listAdapter = new LogListAdapter(stringList);
        recyclerView.setAdapter(listAdapter);
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> finish());
        btnClear.setOnClickListener(view -> {
            // Clearing the backing list needs a full notify so the adapter redraws.
            stringList.clear();
            listAdapter.notifyDataSetChanged();
        });
        disconnect.setOnClickListener(view -> BLEManager.getInstance().disConnected());
        action.setOnClickListener(view -> {
            new QMUIBottomSheet.BottomListSheetBuilder(this)
                    .setGravityCenter(true)
                    .setTitle(getString(R.string.file_read))
                    .addItem("获取Holter状态和时间")
                    .addItem("获取存储空间")
                    .addItem("获取底座状态")
                    .addItem("获取底座WIFI名称")
                    .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                        // Positions follow the order of the addItem calls. Positions 1 and 2 call
                        // the same method and differ only in the byte argument.
                        dialog.dismiss();
                        if (position == 0) {
                            BLEManager.getInstance().getHolterTimeCommand();
                        }
                        if (position == 1) {
                            BLEManager.getInstance().getBaseStateInfo((byte) 6);
                        }
                        if (position == 2) {
                            BLEManager.getInstance().getBaseStateInfo((byte) 9);
                        }
                        if (position == 3) {
                            BLEManager.getInstance().getSsidPwdInfo();
                        }
                    })
                    .build().show();
        });
    }

    /**
     * Runs on the main thread, so list and adapter changes happen on the UI thread. Payloads are
     * cast by action: String for 1000, 1001 and 31, and BleDevice for 2 and 4. A payload of any
     * other type throws ClassCastException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // sent command log
        if (1000 == event.getAction()) {
            String command = (String) event.getT();
            // Sent lines get a time stamp, the "Se-" prefix and an upper-cased command.
            stringList.add(TimeUtils.format1.format(new Date(System.currentTimeMillis())) + " Se-" + command.toUpperCase());
            // Each event adds at most one line, so a single removal from the front keeps the list
            // at 100.
            if (stringList.size() > 100) {
                stringList.remove(0);
            }
            listAdapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(stringList.size());
        }
        // received data log, filtered by the check boxes
        if (1001 == event.getAction()) {
            // The lock box freezes received-data logging while other events still get logged.
            if (checkLock.isChecked()) return;
            String command = (String) event.getT();
            // A line is kept unless it contains a marker whose box is checked. A waveform line
            // with checkEcg checked makes the first clause false, so the line is dropped; with
            // checkEcg unchecked it is logged.
            if ((!command.contains("波形数据") || !checkEcg.isChecked())
                    && (!command.contains("导联状态") || !checkLead.isChecked())
                    && (!command.contains("心率和电量") || !checkHr.isChecked())) {
                stringList.add(TimeUtils.format1.format(new Date(System.currentTimeMillis())) + " Re-" + command.toUpperCase());
            }
            if (stringList.size() > 100) {
                stringList.remove(0);
            }
            listAdapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(stringList.size());
        }
        // checkClear suppresses action 31 lines. These lines keep their text as given, with no
        // direction prefix and no upper-casing.
        if (31 == event.getAction()) {
            if (checkClear.isChecked()) return;
            String command = (String) event.getT();
            stringList.add(TimeUtils.format1.format(new Date(System.currentTimeMillis())) + " " + command);
            if (stringList.size() > 100) {
                stringList.remove(0);
            }
            listAdapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(stringList.size());
        }
        // device connected
        if (2 == event.getAction()) {
            BleDevice device = (BleDevice) event.getT();
            // Connection changes are logged with the device MAC and no time stamp.
            stringList.add("设备 " + device.getMac() + " 已连接");
            if (stringList.size() > 100) {
                stringList.remove(0);
            }
            listAdapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(stringList.size());
        }
        // device disconnected
        if (4 == event.getAction()) {
            BleDevice device = (BleDevice) event.getT();
            stringList.add("设备 " + device.getMac() + " 已断开连接");
            if (stringList.size() > 100) {
                stringList.remove(0);
            }
            listAdapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(stringList.size());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
