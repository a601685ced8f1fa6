/*
 * Monitor screen that listens on EventBus for the recorder's MsgEvents and turns them into the
 * connection state, a ticking Holter duration, a heart-rate line coloured by the reminder limits,
 * and live wave samples for Ecg12View. It registers in onCreate and unregisters in onDestroy, so
 * events can arrive before the views exist. The Holter clock is a main-thread Runnable that
 * reposts itself every second and is restarted whenever the recorder reports its mode. The buttons
 * open the 12-lead screen or ask MainActivity to add a short symptom record for the bound device.
 */
package com.norvorix.ecg4gheart.app.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.common.BaseFragment;
import com.norvorix.ecg4gheart.event.HolterModeEvent;
import com.norvorix.ecg4gheart.event.HrBatteryEvent;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.view.Ecg12View;
import com.norvorix.ecg4gheart.view.EcgWaveData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 监护页：记录仪状态、Holter 监护时长、用户名、实时 12 导联心电、心率提醒，
 * 入口：12 导联心电、心护士小助手。
 */
public class MonitorFragment extends BaseFragment {

    private TextView textName;
    private TextView textState;
    private TextView textHolter;
    private TextView textHr;
    private Ecg12View ecgView;
    private Button btnEcg12;
    private Button btnSymptom;

    /**
     * Name for textName. setTitle may store it before the views exist, and initData fills it from
     * the cached user_model only while it is still null.
     */
    private String title;
    /**
     * Reminder limits in bpm; 0 means the limit is unset, and that side is skipped in the
     * comparison.
     */
    private int hrHigh = 0;
    private int hrLow = 0;
    private boolean hrOpen = false;

    /** Holter 已监护的秒数，开启时每秒加一 */
    private long holterSeconds = 0;
    /**
     * Main-looper handler, so holterTick runs on the UI thread and may update textHolter directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Adds one second and reposts itself. Only removeCallbacks (in the mode-17 branch and in
     * onDestroy) stops it, so posting it a second time without removing it would make the count
     * advance twice per second.
     */
    private final Runnable holterTick = new Runnable() {
        @Override
        public void run() {
            holterSeconds++;
            showHolterTime();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_monitor;
    }

    @Override
    protected void initView() {
        textName = findView(R.id.textName);
        textState = findView(R.id.textState);
        textHolter = findView(R.id.textHolter);
        textHr = findView(R.id.textHr);
        ecgView = findView(R.id.ecgView);
        btnEcg12 = findView(R.id.btnEcg12);
        btnSymptom = findView(R.id.btnSymptom);
    }

    @Override
    protected void initData() {
        // A name already passed in by MainActivity through setTitle is kept; the cached user is
        // only the fallback.
        if (title == null) {
            UserModel user = (UserModel) ACache.get(requireActivity()).getAsObject("user_model");
            if (user != null) title = user.name;
        }
        textName.setText(title);
        textState.setText(BLEManager.getInstance().isConnected() ? R.string.connected : R.string.disconnected);
        textHolter.setText(R.string.sc_monitor_holter_off);
        loadHrLimit();
    }

    @Override
    protected void initListener() {
        btnEcg12.setOnClickListener(v -> startActivity(new Intent(requireActivity(), Ecg12LeadActivity.class)));
        // The shortcut needs both a bound MAC in the cache and a live connection; otherwise a tip
        // is shown and MainActivity is never called. The cast requires the fragment to be hosted
        // by MainActivity.
        btnSymptom.setOnClickListener(v -> {
            String mac = ACache.get(requireActivity()).getString("mac_bind");
            if (TextUtils.isEmpty(mac) || !BLEManager.getInstance().isConnected()) {
                showTips(getString(R.string.device_not_connected), 3, 1000);
                return;
            }
            ((MainActivity) requireActivity()).symptomAddShortTime(mac);
        });
    }

    /**
     * 标题显示用户名（MainActivity 在获取到用户信息或 Holter 时间后调用）
     */
    public void setTitle(String title) {
        this.title = title;
        if (textName != null) {
            textName.setText(title);
        }
    }

    /**
     * 读取心率提醒设置：hr_remind_value1 为上限，hr_remind_value2 为下限
     */
    private void loadHrLimit() {
        ACache cache = ACache.get(requireActivity());
        // Reminders are on only when hr_open is exactly "1". A missing or malformed limit becomes
        // 0 through parseInt and so disables that side.
        hrOpen = "1".equals(cache.getString("hr_open"));
        hrHigh = parseInt(cache.getString("hr_remind_value1"));
        hrLow = parseInt(cache.getString("hr_remind_value2"));
    }

    /**
     * Null, empty or non-numeric text gives 0, e.g. "12a" and "" both give 0.
     */
    private int parseInt(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showHolterTime() {
        // Splits the count into hours, minutes and seconds for the format string, e.g. 3725 gives
        // 1, 2, 5.
        textHolter.setText(getString(R.string.sc_monitor_holter_time,
                holterSeconds / 3600, holterSeconds / 60 % 60, holterSeconds % 60));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Because registration happens in onCreate, events can come before initView has run; with
        // no views there is nothing to update yet.
        if (textState == null) return;
        int action = event.getAction();
        if (13 == action) {//开始连接
            textState.setText(R.string.connecting);
        } else if (16 == action) {//初始化完成，查询 Holter 时间
            textState.setText(R.string.connected);
            BLEManager.getInstance().getHolterTimeCommand();
        } else if (4 == action) {//断开连接
            textState.setText(R.string.disconnected);
        } else if (14 == action) {//疑似丢包
            textState.setText(R.string.sc_monitor_package_loss);
        } else if (19 == action) {//设备告警
            textState.setText(R.string.sc_monitor_device_warn);
        } else if (15 == action) {//Holter 设置回复，重新查询时间
            BLEManager.getInstance().getHolterTimeCommand();
        } else if (17 == action) {//Holter 模式与时长
            HolterModeEvent mode = (HolterModeEvent) event.getT();
            // Any pending tick is removed first, so the clock restarts from the reported duration
            // instead of running twice. Mode 0 leaves the clock stopped and shows Holter as off.
            handler.removeCallbacks(holterTick);
            if (mode.mode != 0) {
                // Long arithmetic, e.g. 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725 seconds.
                holterSeconds = mode.hours * 3600L + mode.minutes * 60L + mode.seconds;
                showHolterTime();
                handler.postDelayed(holterTick, 1000);
            } else {
                textHolter.setText(R.string.sc_monitor_holter_off);
            }
        } else if (30 == action) {//心率提醒设置已更改
            loadHrLimit();
        } else if (811 == action) {
            HrBatteryEvent hr = (HrBatteryEvent) event.getT();
            // Readings outside 30 to 300 bpm are dropped and leave the display unchanged.
            if (hr.hr < 30 || hr.hr > 300) return;
            // The high limit is checked before the low one. With limits 100 and 60, a reading of
            // 120 shows the high text in red, 50 shows the low text in red, and 80 shows the plain
            // text in the normal colour.
            if (hrOpen && hrHigh > 0 && hr.hr > hrHigh) {
                textHr.setText(getString(R.string.sc_monitor_hr_high, hr.hr));
                textHr.setTextColor(getResources().getColor(R.color.redText));
            } else if (hrOpen && hrLow > 0 && hr.hr < hrLow) {
                textHr.setText(getString(R.string.sc_monitor_hr_low, hr.hr));
                textHr.setTextColor(getResources().getColor(R.color.redText));
            } else {
                textHr.setText(getString(R.string.sc_monitor_hr, hr.hr));
                textHr.setTextColor(getResources().getColor(R.color.colorText));
            }
        } else if (810 == action) {//实时心电（单导联）
            // Single-lead samples are drawn on lead 1 of Ecg12View.
            showWave(1, (List<Short>) event.getT());
        } else if (action >= 33 && action <= 44) {//实时心电（12 导联）
            // Actions 33 to 44 index LEADS by offset, e.g. action 42 (aVR) uses LEADS[9] = 3 and
            // action 36 (V1) uses LEADS[3] = 6.
            showWave(LEADS[action - 33], (List<Short>) event.getT());
        }
    }

    /**
     * 事件 33~44（I、II、III、V1~V6、aVR、aVL、aVF）对应的 Ecg12View 导联序号
     */
    private static final int[] LEADS = {0, 1, 2, 6, 7, 8, 9, 10, 11, 3, 4, 5};

    private void showWave(int lead, List<Short> data) {
        // Samples that arrive before the view is laid out (width 0) are discarded.
        if (ecgView.getWidth() == 0) return;
        ArrayList<EcgWaveData> wave = new ArrayList<>();
        for (short datum : data) {
            wave.add(new EcgWaveData(lead, datum));
        }
        // Each lead has its own notify method. Only 0 to 11 reach here, and default handles 11.
        switch (lead) {
            case 0: ecgView.notifyData0(wave); break;
            case 1: ecgView.notifyData1(wave); break;
            case 2: ecgView.notifyData2(wave); break;
            case 3: ecgView.notifyData3(wave); break;
            case 4: ecgView.notifyData4(wave); break;
            case 5: ecgView.notifyData5(wave); break;
            case 6: ecgView.notifyData6(wave); break;
            case 7: ecgView.notifyData7(wave); break;
            case 8: ecgView.notifyData8(wave); break;
            case 9: ecgView.notifyData9(wave); break;
            case 10: ecgView.notifyData10(wave); break;
            default: ecgView.notifyData11(wave); break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Holter clock so no tick runs after destruction, and unregisters to match the
        // registration in onCreate.
        handler.removeCallbacks(holterTick);
        EventBus.getDefault().unregister(this);
    }
}
