/*
 * Foreground service that keeps the bound BLE device connected through periodic scanning. Every 8
 * seconds timerBle starts a scan when all of these hold: a MAC is bound, that device is not
 * connected, no scan is running, and permissions and the adapter allow it. Scan results arrive as
 * EventBus code 1 and are connected when their MAC matches. Other codes toggle the scan flag,
 * reload the binding, start the 5-second init timer, or pause and resume timerBle. A 5-minute
 * timer deletes at most one ECG file older than seven days per run.
 */
package com.norvorix.ecg4gheart.serivce;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.listener.NorvorixCountDownTimer;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.NotificationUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleService extends Service {
    public static final String TAG = BleService.class.getSimpleName();

    //开启蓝牙逻辑
    private boolean isScanning = false;
    private String mac = "";
    /**
     * Goes from 1 to 2 when timerInit calls initBleDevice, and back to 1 when a later connected
     * tick forces a disconnect.
     */
    private int initCount = 1;
    private int scanCount = 0;

    //时间间隔，8s
    private static final long bleTime = 8000;
    //时间间隔，5s
    private static final long initTime = 5000;

    private static final long uploadTime = 300000;//时间间隔，5分钟


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            startForeground(103, NotificationUtil.createNotificationChannel(this));
        }

        //获取绑定mac
        mac = ACache.get(this).getAsString("mac_bind");

        //设置初始化蓝牙运行状态
        if (!TextUtils.isEmpty(mac)) {
            // An already stored MAC tells BLEManager this is not a first bind, before any timer
            // runs.
            BLEManager.getInstance().setFirstBind(false);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //开启扫描指令
        timerBle.start();

        timerUpload.start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        timerInit.cancel();
        timerBle.cancel();
        timerUpload.cancel();
        // Timers are cancelled first, so no tick starts a new scan after the disconnect.
        BLEManager.getInstance().disConnected();
    }


    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the posting thread, or on EventBus's background thread when the post came from main.
     * Each code is tested by a separate if.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsgEvent(MsgEvent msgEvent) {


        //扫描到绑定的设备时尝试连接
        if (1 == msgEvent.getAction()) {
            // Once connected, later scan results are ignored, so a second connect is never
            // started.
            if (BLEManager.getInstance().isConnected()) {
                return;
            }

            BleDevice bleDevice = (BleDevice) msgEvent.getT();
            if (BaseApp.isDebug) {
                Log.i(TAG, "device found " + bleDevice.getName() + "---" + bleDevice.getMac());
            }

            // The null check guards an unbound MAC, and scanning stops before the connect to the
            // matching device.
            if (mac != null && mac.equals(bleDevice.getMac())) {
                //蓝牙连接过程中要取消扫描功能
                BleManager.getInstance().cancelScan();
                BLEManager.getInstance().connectDevice(bleDevice);
            }
        }


        if (5 == msgEvent.getAction()) {
            // While this flag is set, timerBle starts no new scan; only code 6 clears it.
            isScanning = true;
        }

        if (6 == msgEvent.getAction()) {
            isScanning = false;
            System.out.println("first bind = true");
        }

        if (23 == msgEvent.getAction()) {
            mac = ACache.get(this).getAsString("mac_bind");
            System.out.println("bind mac is " + mac);

            //马上开启蓝牙信号检测
            if (!TextUtils.isEmpty(mac)) {
                // Called directly on this thread. It re-arms the 8-second cycle and scans
                // immediately if the other conditions hold.
                timerBle.onFinish();
            }
        }

        if (22 == msgEvent.getAction()) {
            timerInit.start();
        }

        if (20 == msgEvent.getAction()) {
            //蓝牙断连以后重新开启计时器扫描
            timerBle.start();
        }

        // Stops periodic scanning until a code 20 or 23 restarts the timer.
        if (21 == msgEvent.getAction()) {
            timerBle.cancel();
        }


    }

    /**
     * Re-arms first, so the cycle survives early returns when no MAC is bound.
     */
    public final CountDownTimer timerBle = new NorvorixCountDownTimer(bleTime, 1000) {
        @Override
        public void onFinish() {
            timerBle.start();
            Log.i(TAG, "timerBle finish mac is " + mac);

            if (TextUtils.isEmpty(mac)) {
                return;
            }

            //非连接状态的时候才开启扫描
            if (!BleManager.getInstance().isConnected(mac) && !isScanning) {
                //记得检查权限
                boolean permission = checkPermission();
                boolean isBluetoothEnable = BleManager.getInstance().isBlueEnable();

                if (permission && isBluetoothEnable) {
                    BLEManager.getInstance().scanDevice();
                } else {
                    System.out.println("请检查蓝牙权限问题......");
                }

            }

        }
    };

    /**
     * Every 5 s it re-arms until BLEManager init finishes, and the body still runs on the
     * finishing tick. While connected and unfinished: the first tick calls initBleDevice with
     * initCount going to 2; the next tick resets it to 1 and disconnects every device, so timerBle
     * can reconnect.
     */
    public final CountDownTimer timerInit = new NorvorixCountDownTimer(initTime, 1000) {
        @Override
        public void onFinish() {
            if (BLEManager.getInstance().isInitFinish()) {
                timerInit.cancel();
            } else {
                timerInit.start();
            }

            Log.i(TAG, "timerInit finish");
            boolean connect = BleManager.getInstance().isConnected(mac);
            System.out.println("连接状态为==" + connect);

            if (!connect) {
                return;
            }

            if (initCount == 2) {
                initCount = 1;
                //清除连接状态，等待下次重新连接
                BleManager.getInstance().disconnectAllDevice();
                System.out.println("主动断开蓝牙设备，等待下次重新连接......");
            } else {
                if (!BLEManager.getInstance().isInitFinish()) {
                    initCount += 1;
                    BLEManager.getInstance().initBleDevice();
                }
            }

        }
    };


    /**
     * Every 300000 ms (5 minutes) it re-arms and then prunes expired ECG files.
     */
    public final CountDownTimer timerUpload = new NorvorixCountDownTimer(uploadTime, 1000) {
        @Override
        public void onFinish() {
            Log.i(TAG, "timerUpload finish");
            timerUpload.start();

            //删除过期心电文件
            checkDeleteEcgFile();
        }
    };


    private void checkDeleteEcgFile() {

        // Runs on a new thread to keep file I/O off the timer callback. Seven days is 604,800,000
        // ms.
        new Thread(() -> {
            long currentTime = System.currentTimeMillis(); // 当前时间戳（毫秒）
            long sevenDaysInMilliseconds = 1000L * 60 * 60 * 24 * 7; // 七天的毫秒数


            String folderPath = getFilesDir().getAbsolutePath() + "/ecg_external_storage/";

            File folder = new File(folderPath); // 指定文件夹路径

            if (folder.exists()) {

                File[] files = folder.listFiles(); // 获取文件夹中的所有文件和文件夹
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName(); // 获取文件名
                        // Only the exact suffixes .ecg and .ECG match; dot-prefixed names are
                        // skipped.
                        if (!fileName.startsWith(".") && (fileName.endsWith(".ecg") || fileName.endsWith(".ECG"))) { // 排除以点号开头的文件名
                            long fileLastModified = file.lastModified(); // 获取文件的最后修改时间
                            // A file 8 days old (691,200,000 ms) exceeds the limit. The break
                            // means n expired files need n runs, and listFiles order decides which
                            // goes first.
                            if (currentTime - fileLastModified > sevenDaysInMilliseconds) { // 检查文件的生存时间是否大于七天
                                file.delete(); // 删除文件
                                // 每次只删除一个文件，跳出循环
                                break;
                            }
                        }
                    }
                }

            }

        }).start();
    }


}
