/*
 * Full-screen landscape screen that draws twelve ECG channels and shows heart-rate figures, the
 * user's profile and a clock. Data arrives as EventBus MsgEvents handled on the main thread.
 * Action 808 carries a user id that triggers a profile request, 811 carries a heart-rate reading,
 * and codes 33 to 44 carry sample batches that are each routed to one channel of the Ecg12View1.
 * EventBus registration in onCreate and the time receiver registered in initView are both undone
 * in onDestroy. Max and min rates are kept in BLEManager's static fields, while the average covers
 * a rolling list held here.
 */
package com.norvorix.ecg4gheart.app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.event.HrBatteryEvent;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.event.UserIdEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.DateUtil;
import com.norvorix.ecg4gheart.view.Ecg12View1;
import com.norvorix.ecg4gheart.view.EcgWaveData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class Ecg12LeadActivity extends AppCompatActivity {
    private Ecg12View1 ecgView;

    private TextView textHr;
    private TextView time;
    private TextView textName;
    private TextView textSex;
    private TextView textAge;
    private TextView textHeart;
    private ImageView imgBack;
    private ImageView imgStop;
    private TextView textMaxHr;
    private TextView textMinHr;
    private TextView textAvgHr;
    private int maxHr = 0;
    private int minHr = 0;
    /**
     * Passed to ecgView.setWork before each toggle and starts false, so the first tap on imgStop
     * passes false and the next passes true.
     */
    private boolean stop = false;
    /**
     * Recent valid heart-rate readings used for the average; onMsgEvent caps it at 101 entries.
     */
    private List<Integer> listHr = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置为横屏模式
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Paired with the unregister call in onDestroy; without that call the bus would keep a
        // reference to this activity after it is gone.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_ecg1);

        initView();
    }

    protected void initView() {
        ecgView = findViewById(R.id.ecgView);
        textHr = findViewById(R.id.textHr);
        time = findViewById(R.id.time);
        textName = findViewById(R.id.textName);
        textSex = findViewById(R.id.textSex);
        textAge = findViewById(R.id.textAge);
        textHeart = findViewById(R.id.textHeart);
        imgBack = findViewById(R.id.imgBack);
        imgStop = findViewById(R.id.imgStop);

        textMaxHr = findViewById(R.id.textMaxHr);
        textMinHr = findViewById(R.id.textMinHr);
        textAvgHr = findViewById(R.id.textAvgHr);

        // Sets the clock once at start; timeUpdateReceiver refreshes it afterwards.
        time.setText(DateUtil.getTime1(new Date(System.currentTimeMillis())));

        imgBack.setOnClickListener((view) -> {
            finish();
        });

        imgStop.setOnClickListener((view) -> {
            // Passes the flag's current value and then flips it, so successive taps pass false,
            // true, false and so on.
            ecgView.setWork(stop);
            stop = !stop;
        });

        // 延时请求用户ID
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs on the main thread half a second after initView. onMsgEvent loads the profile
            // when a MsgEvent with action 808 carries a UserIdEvent.
            BLEManager.getInstance().getUserIdCommand();
        }, 500);

        IntentFilter filter = new IntentFilter();
        // The system sends ACTION_TIME_TICK every minute, and only to receivers registered in
        // code, so this receiver is registered here rather than declared in the manifest.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(timeUpdateReceiver, filter);
    }

    /**
     * Each action code alone decides which payload type is cast from getT(), so senders must pair
     * every code with the matching payload type. Each if is tested separately against the same
     * code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // 用户ID
        if (808 == event.getAction()) {
            UserIdEvent userIdEvent = (UserIdEvent) event.getT();
            getUserInfo(userIdEvent.userId);
        }
        // 心率与电量
        if (811 == event.getAction()) {
            HrBatteryEvent hrBatteryEvent = (HrBatteryEvent) event.getT();
            // Readings outside 30 to 300 only show NA. They are not stored, so they change neither
            // the average nor the stored max and min.
            if (hrBatteryEvent.hr >= 30 && hrBatteryEvent.hr <= 300) {
                // Trims before adding. At 101 entries the oldest is dropped and the new one
                // appended, so the list never holds more than 101 readings.
                if (listHr.size() > 100) {
                    listHr.remove(0);
                }
                listHr.add(hrBatteryEvent.hr);
                // Called after the add, so the list is non-empty when showAvgHr divides by its
                // size.
                showAvgHr();
                if (hrBatteryEvent.hr > BLEManager.maxHr) {
                    BLEManager.maxHr = hrBatteryEvent.hr;
                }
                // A min of 0 means none has been recorded yet, so the first valid reading sets it.
                // These static fields are never reset by this class, so values carry over between
                // visits to the screen.
                if (BLEManager.minHr == 0 || hrBatteryEvent.hr < BLEManager.minHr) {
                    BLEManager.minHr = hrBatteryEvent.hr;
                }
                textHr.setText(String.valueOf(hrBatteryEvent.hr));
                textMaxHr.setText(String.valueOf(BLEManager.maxHr));
                textMinHr.setText(String.valueOf(BLEManager.minHr));
            } else {
                textHr.setText("NA");
            }
        }
        // 各导联波形数据
        if (33 == event.getAction()) {
            // Codes 33, 34 and 35 feed channels 0 to 2, codes 42 to 44 feed channels 3 to 5, and
            // codes 36 to 41 feed channels 6 to 11. The channel index stored in each EcgWaveData
            // matches the notifyData method that is called.
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                // Going through String gives the same float as the short's value; for example,
                // -120 becomes -120.0f.
                EcgWaveData ecgWaveData = new EcgWaveData(0, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData0(wave);
        }
        if (34 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(1, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData1(wave);
        }

        if (35 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(2, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData2(wave);
        }

        // Channels 3 to 5 come from the higher codes 42 to 44, out of numeric order with the other
        // codes.
        if (42 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(3, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData3(wave);
        }

        if (43 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(4, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData4(wave);
        }

        if (44 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(5, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData5(wave);
        }
        // Code 36 resumes the sequence at channel 6; codes 37 to 41 follow up to channel 11.
        if (36 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(6, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData6(wave);
        }

        if (37 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(7, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData7(wave);
        }

        if (38 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(8, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData8(wave);
        }

        if (39 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(9, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData9(wave);
        }

        if (40 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(10, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData10(wave);
        }

        if (41 == event.getAction()) {
            List<Short> ecgData = (List<Short>) event.getT();
            ArrayList<EcgWaveData> wave = new ArrayList<>();
            for (short datum : ecgData) {
                EcgWaveData ecgWaveData = new EcgWaveData(11, Float.parseFloat(String.valueOf(datum)));
                wave.add(ecgWaveData);
            }
            ecgView.notifyData11(wave);
        }
    }

    /**
     * Integer average of the stored readings, with the fraction dropped. For example, readings 70,
     * 71 and 73 total 214, and 214 / 3 shows 71.
     */
    private void showAvgHr() {
        int avgHr;
        int total = 0;
        for (Integer integer : listHr) {
            total += integer;
        }
        avgHr = total / listHr.size();
        textAvgHr.setText(String.valueOf(avgHr));
    }

    /**
     * Requests the profile for userId and fills the name, sex, heart and age views only when
     * resultCode is the string "200"; any other code leaves the views as they were.
     */
    private void getUserInfo(String userId) {
        ApiRequest.getUserInfo(userId, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult httpResult) {
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        // Serializes resultData with Gson and wraps it in a JSONObject, which
                        // throws JSONException if it is not a JSON object. That text is then
                        // parsed into a UserModel.
                        JSONObject data = new JSONObject(new Gson().toJson(httpResult.resultData));
                        UserModel userModel = new Gson().fromJson(String.valueOf(data), new TypeToken<UserModel>() {
                        }.getType());
                        textName.setText(userModel.name);
                        textSex.setText(userModel.sex);
                        textHeart.setText(userModel.heart);
                        // TextUtils.isEmpty treats null and an empty string alike, so both skip
                        // the age.
                        if (!TextUtils.isEmpty(userModel.birthday)) {
                            // Only the text before the first hyphen is read, as a birth year. The
                            // age is the current year minus that year, ignoring month and day, so
                            // a birth year 40 below the current year shows 40.
                            String[] split = userModel.birthday.split("-");
                            try {
                                int age = Integer.parseInt(split[0]);
                                Calendar c = Calendar.getInstance();
                                int year = c.get(Calendar.YEAR);
                                age = year - age;
                                textAge.setText(String.valueOf(age));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in initView and onCreate; unregisterReceiver throws if the
        // receiver was never registered, so the two calls must stay paired.
        unregisterReceiver(timeUpdateReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps the clock text current for minute ticks and for manual changes to the system time.
     */
    private android.content.BroadcastReceiver timeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with a null intent or a missing action leave the clock as it is.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            // Both actions refresh the clock the same way, from the current system time.
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                // 时间改变跳分钟时更改时间
                time.setText(DateUtil.getTime1(new Date(System.currentTimeMillis())));
            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                //当系统时间被改变时
                time.setText(DateUtil.getTime1(new Date(System.currentTimeMillis())));
            }
        }
    };
}
