/*
 * Foreground service that keeps an MQTT subscription alive for the bound device and prunes old ECG
 * recordings. A self-restarting 8-second timerBle creates or reconnects the Paho client while a
 * bound MAC exists and mqttConnected is false. Once connected, it subscribes to a topic built from
 * that MAC, and each arriving payload is queued on a single-thread executor as an
 * MqttHandleThread. EventBus codes handled in onMsgEvent reload the binding, start or stop timers
 * and connect a scanned device whose MAC matches. A 5-minute timer deletes at most one expired ECG
 * file per run.
 */
package com.norvorix.ecg4gheart.serivce;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.ble.MqttHandleThread;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.listener.NorvorixCountDownTimer;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.NotificationUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleMqttService extends Service {
    public static final String TAG = BleMqttService.class.getSimpleName();
    /**
     * Stays null until initMqtt finds a stored user_id. timerBle uses null to choose between
     * building a new client and reconnecting the existing one.
     */
    private MqttAndroidClient client;
    private MqttConnectOptions conOpt;
    private static final String serverURI = AppConfig.MQTT_HOST; //MQTT服务器的地址和端口
    /**
     * Every connection uses these fixed credentials; the per-user user_id serves only as the MQTT
     * client id.
     */
    private static final String userName = "admin";    //MQTT服务器账号
    private static final String passWord = "YOUR_MQTT_PASSWORD";  //MQTT服务器密码

    //开启蓝牙逻辑
    private boolean isScanning = false;
    /**
     * Bound MAC from the ACache key "mac_bind". It may be null when nothing is stored, and
     * TextUtils.isEmpty plus the null check in onMsgEvent both tolerate that.
     */
    private String mac = "";
    /**
     * timerInit steps this from 1 to 2 when it calls initBleDevice, and back to 1 when a later
     * connected tick forces a disconnect.
     */
    private int initCount = 1;

    /**
     * Topic prefix. The MAC is appended without colons, so AA:BB:CC:DD:EE:FF gives
     * testMss/public/AABBCCDDEEFF.
     */
    private String TOPIC_DEVICE_DATA = "testMss/public/";

    /**
     * Written only by the MQTT callbacks (connect success, connect failure, connection lost).
     * timerBle skips reconnect attempts while it is true.
     */
    private boolean mqttConnected = false;

    //时间间隔，8s
    private static final long bleTime = 8000;
    //时间间隔，3s
    private static final long initTime = 3000;

    private static final long uploadTime = 300000;//时间间隔，5分钟

    /**
     * A single worker thread handles payloads one at a time, in arrival order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification (id 103) is used only from API 26 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            startForeground(103, NotificationUtil.createNotificationChannel(this));
        }

        //获取绑定mac
        mac = ACache.get(this).getAsString("mac_bind");

        // Registration comes after mac is loaded, so the first events already see the binding.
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

        // All timers are cancelled before the client is released, so no tick can start a reconnect
        // during teardown.
        timerInit.cancel();
        timerBle.cancel();
        timerUpload.cancel();

        if (client != null) {
            try {
                client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            client.unregisterResources();
        }
        // shutdown lets already queued payload tasks finish but rejects any new ones.
        executorService.shutdown();
    }


    /**
     * Returns true only when every runtime permission for the API level is granted. On API 31+
     * that means scan, connect, advertise and fine location; below that, legacy BLUETOOTH and fine
     * location.
     */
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
     * BACKGROUND mode runs this on the posting thread, or on EventBus's background thread when the
     * post came from main. Each code is tested by a separate if.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsgEvent(MsgEvent msgEvent) {

        if (1 == msgEvent.getAction()) {
            // Once a device is connected, further scan results are ignored, so a second connect is
            // never started.
            if (BLEManager.getInstance().isConnected()) {
                return;
            }

            BleDevice bleDevice = (BleDevice) msgEvent.getT();
            if (BaseApp.isDebug) {
                Log.i(TAG, "device found " + bleDevice.getName() + "---" + bleDevice.getMac());
            }

            // The null check keeps equals from throwing when no MAC is bound. Only the bound MAC
            // is connected.
            if (mac != null && mac.equals(bleDevice.getMac())) {
                //蓝牙连接过程中要取消扫描功能
                BleManager.getInstance().cancelScan();
                BLEManager.getInstance().connectDevice(bleDevice);
            }
        }


        if (5 == msgEvent.getAction()) {
            isScanning = true;
        }

        if (6 == msgEvent.getAction()) {
            isScanning = false;
        }

        if (23 == msgEvent.getAction()) {
            // Re-reading the cache lets a newly bound device take effect without restarting the
            // service.
            mac = ACache.get(this).getAsString("mac_bind");
            System.out.println("bind mac is " + mac);

            //马上开启蓝牙信号检测
            if (!TextUtils.isEmpty(mac)) {
                // onFinish is posted to the main looper so that its timerBle.start() runs on the
                // main thread. It triggers a reconnect check at once and restarts the 8-second
                // cycle.
                new Handler(Looper.getMainLooper()).post(timerBle::onFinish);
            }
        }

        if (22 == msgEvent.getAction()) {
            timerInit.start();
        }

        // OtgReceiver also posts code 20 when Bluetooth turns off.
        if (20 == msgEvent.getAction()) {
            //蓝牙断连以后重新开启计时器
            timerBle.start();
        }


        if (21 == msgEvent.getAction()) {
            timerBle.cancel();
        }

    }

    /**
     * Re-arms itself before any checks, so the 8-second cycle continues even when a tick returns
     * early because no MAC is bound.
     */
    public final CountDownTimer timerBle = new NorvorixCountDownTimer(bleTime, 1000) {
        @Override
        public void onFinish() {
            timerBle.start();
            Log.i(TAG, "timerBle finish mac is " + mac);

            if (TextUtils.isEmpty(mac)) {
                return;
            }

            //开启mqtt
            if (!mqttConnected) {
                // A null client means initMqtt must build and connect one. Otherwise the existing
                // client, with its callback already set, is reconnected.
                if (client == null) {
                    initMqtt();
                } else {
                    doClientConnection();
                }
            }


        }
    };

    /**
     * Every 3 s it re-arms until BLEManager reports init finished; on the finishing tick the body
     * below still runs once. Trace while connected and init stays unfinished: tick 1 sees
     * initCount 1, sets it to 2 and calls initBleDevice; tick 2 resets it to 1 and disconnects
     * every device, forcing a fresh connection.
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
            // When the bound MAC is not connected, the tick does nothing beyond re-arming.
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
     * Fires every 300000 ms (5 minutes), re-arms, and then runs only the file pruning.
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


    /**
     * Clearing mqttConnected on loss makes the next timerBle tick attempt a reconnect.
     */
    private MqttCallback mqttCallback = new MqttCallback() {
        //客户端断开连接的回调
        @Override
        public void connectionLost(Throwable cause) {
            mqttConnected = false;
        }

        //消息达到的回调
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            byte[] payload = message.getPayload();

            // The raw bytes are handed to the executor unparsed, which keeps the MQTT callback
            // thread free.
            executorService.execute(new MqttHandleThread(payload));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * With no user_id, client stays null, so every timerBle tick retries initMqtt. cleanSession
     * true discards subscriptions on each disconnect, which is why onSuccess subscribes again
     * after every connect.
     */
    private void initMqtt() {
        String userId = ACache.get(this).getAsString("user_id");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        client = new MqttAndroidClient(this, serverURI, userId);
        client.setCallback(mqttCallback);

        conOpt = new MqttConnectOptions();
        // 清除缓存
        conOpt.setCleanSession(true);
        // 设置超时时间，单位：秒
        conOpt.setConnectionTimeout(30);
        // 心跳包发送间隔，单位：秒
        conOpt.setKeepAliveInterval(60);
        // 设置用户名
        conOpt.setUserName(userName);
        // 设置密码
        conOpt.setPassword(passWord.toCharArray());

        if (!TextUtils.isEmpty(userId)) {
            doClientConnection();
        }

    }

    /**
     * 连接MQTT服务器
     */
    private void doClientConnection() {
        // Nothing is attempted when the client is already connected or there is no usable network;
        // the next timerBle tick retries.
        if (!client.isConnected() && isConnectIsNormal()) {
            try {
                Log.i(TAG, "MQTT开始尝试连接....");
                // The connect is asynchronous, and its result arrives in iMqttActionListener.
                client.connect(conOpt, null, iMqttActionListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

    }

    // MQTT连接结果回调
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            mqttConnected = true;
            Log.i(TAG, "MQTT连接成功......");

            //订阅固定主题
            String topic = null;
            try {
                // mac is read at connect time. A binding changed later keeps the old topic until
                // the next successful reconnect.
                topic = TOPIC_DEVICE_DATA + mac.replace(":", "");
                System.out.println("topic == " + topic);
                //QOS 0：最多一次 1：至少一次 2：正好一次
                client.subscribe(topic, 0);

            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            mqttConnected = false;
            Log.i(TAG, "MQTT连接失败......");
            // mqttConnected stays false after a failure, so the 8-second timer keeps retrying.
            throwable.printStackTrace();
        }
    };


    /**
     * 判断网络是否正常
     */
    private boolean isConnectIsNormal() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns false when there is no active network at all.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    private void checkDeleteEcgFile() {

        // File I/O runs on a new thread, off the timer's callback thread. Seven days is
        // 604,800,000 ms.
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
                        // Only the exact suffixes .ecg and .ECG match; other casings and
                        // dot-prefixed names are skipped.
                        if (!fileName.startsWith(".") && (fileName.endsWith(".ecg") || fileName.endsWith(".ECG"))) { // 排除以点号开头的文件名
                            long fileLastModified = file.lastModified(); // 获取文件的最后修改时间
                            // Example: a file modified 8 days ago has an age of 691,200,000 ms,
                            // which exceeds the limit, so it is deleted. With one deletion per
                            // 5-minute run, n expired files take n runs to clear, and listFiles
                            // order decides which file goes first.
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
