/*
 * Lists nearby BLE devices and connects to the one the user taps. initData checks that Bluetooth
 * is on, requests Bluetooth and fine-location permissions, and then starts a scan through
 * BLEManager. Scan results and connection outcomes come back as MsgEvent posts on EventBus, which
 * onMsgEvent handles on the main thread. Found devices are added to deviceList, the list that
 * backs the adapter, with duplicate MACs skipped. After an action-6 event a 5-second timer starts
 * another scan, and the screen closes once a connection succeeds.
 */
package com.norvorix.ecg4gheart.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.listener.NorvorixCountDownTimer;
import com.norvorix.ecg4gheart.view.ProgressView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleScanActivity extends BaseActivity implements OnItemClickListener {

    private RecyclerView recyclerView;
    /**
     * Handed to the adapter in initData; only filterDevice adds to it, and it never holds two
     * entries with the same MAC.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    private BleListAdapter listAdapter; //设备列表

    private QMUITipDialog dialogConnect; //连接提示
    private QMUITopBar topBar; //标题栏
    /**
     * Countdown length in milliseconds; timerBle runs it with a 1000 ms interval.
     */
    private static final long bleTime = 5000;//搜索设备倒计时

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar;
    }

    @Override
    protected void initView() {
        topBar = (QMUITopBar) findView(R.id.topBar);
        topBar.setTitle(getString(R.string.smart_ecg_patch));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());

        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built once and reused: it is shown on each tap, dismissed by action 2 or 3, and
        // cancelled in onDestroy.
        dialogConnect = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.connecting))
                .create();
    }

    @SuppressLint({"CheckResult", "MissingPermission"})
    @Override
    protected void initData() {
        // Registering before any scan starts lets scan events reach onMsgEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        listAdapter = new BleListAdapter(deviceList);
        recyclerView.setAdapter(listAdapter);

        View view = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null);
        TextView textTips = view.findViewById(R.id.textTips);
        textTips.setText(this.getResources().getString(R.string.not_found_ecg_device));
        // The adapter shows this view while deviceList is empty, which also covers a denied
        // permission or a scan that finds nothing.
        listAdapter.setEmptyView(view);

        BleManager bleManager = BleManager.getInstance();
        // There are three outcomes: if Bluetooth is on, scan; if it is off but supported, offer to
        // turn it on; if BLE is unsupported, close the screen.
        if (!bleManager.isBlueEnable()) {
            if (bleManager.isSupportBle()) {
                new QMUIDialog.MessageDialogBuilder(this)
                        .setMessage(this.getResources().getString(R.string.bluetooth_enable_need_turn_on))
                        .addAction(this.getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                        .addAction(R.string.open, (dialog, index) -> {
                            dialog.dismiss();
                            // This branch only turns the adapter on; no scan is started from it.
                            bleManager.enableBluetooth();
                        })
                        .create().show();

            } else {
                new QMUIDialog.MessageDialogBuilder(this)
                        .setMessage(this.getResources().getString(R.string.bluetooth_is_not_available_try_again))
                        .addAction(R.string.sure, (dialog, index) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .create().show();
            }

        } else {
            // The scan runs only when granted is true, so a refusal leaves the list empty.
            this.rxPermissions.request(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            BLEManager.getInstance().scanDevice();
                        }
                    });
        }
    }

    @Override
    protected void initListener() {
        listAdapter.setOnItemClickListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msgEvent) {
        // Each event carries one action value, so at most one of these branches runs per event.
        if (msgEvent.getAction() == 5) {
            topBar.removeAllRightViews();
            // The right side of the top bar is cleared before the spinner is added, so repeated
            // action-5 events do not stack spinners.
            topBar.addRightView(new ProgressView(this), R.id.progress);
        }
        if (msgEvent.getAction() == 1) {
            BleDevice device = (BleDevice) msgEvent.getT();
            filterDevice(device);
        }

        // Removes the spinner and starts the countdown; after 5000 ms timerBle.onFinish calls
        // scanDevice again.
        if (msgEvent.getAction() == 6) {
            topBar.removeAllRightViews();
            timerBle.start();
        }
        if (msgEvent.getAction() == 2) {
            dialogConnect.dismiss();
            showTips(getString(R.string.connect_success), 2, 500);
            // The 600 ms delay is longer than the 500 passed to showTips, so the success tip shows
            // before the screen closes.
            new Handler().postDelayed(() -> finish(), 600L);
        }
        if (msgEvent.getAction() == 3) {
            dialogConnect.dismiss();
            showError();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        BleDevice device = (BleDevice) adapter.getItem(position);
        // The loading dialog stays up until onMsgEvent receives action 2 or 3.
        dialogConnect.show();
        if (BLEManager.getInstance().isConnected()) {
            // Any existing connection is dropped first, so connectDevice always starts from a
            // disconnected state.
            BLEManager.getInstance().disConnected();
        }
        BLEManager.getInstance().connectDevice(device);
    }

    /**
     * 过滤设备
     *
     * @param device
     */
    @SuppressLint("MissingPermission")
    private void filterDevice(BleDevice device) {
        // The search is linear over deviceList by MAC; for example, with a device with MAC A
        // already listed, a second report for A is ignored, while one for B is appended as row 2.
        boolean isAdd = true;
        for (BleDevice dev : deviceList) {
            if (device.getMac().equals(dev.getMac())) {
                isAdd = false;
                break;
            }
        }
        if (isAdd) {
            deviceList.add(device);
            // Refreshes the whole list rather than only the new row.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from starting a scan after the screen is gone.
        timerBle.cancel();
        dialogConnect.cancel();
        EventBus.getDefault().unregister(this);
    }

    //设备搜索倒计时
    public final CountDownTimer timerBle = new NorvorixCountDownTimer(bleTime, 1000) {
        @Override
        public void onFinish() {
            BLEManager.getInstance().scanDevice();
        }
    };
}
