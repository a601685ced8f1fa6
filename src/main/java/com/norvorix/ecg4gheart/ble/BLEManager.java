/*
 * Talks to one Bluetooth LE device through the FastBle library: scanning, connecting, subscribing
 * to notifications and writing framed command bytes. Each command method builds a frame of two
 * 0xaa header bytes, a command code, a payload length, the payload and an XOR checksum, then
 * passes it to writeData, which writes only while a connected device is held. Scan and connection
 * outcomes are broadcast as numbered MsgEvent posts on EventBus. A successful connect leads to
 * notification setup, a reset of the static parse state and a delayed system-info command, and
 * each incoming packet is queued on one background thread. convertData keeps a separate 125-sample
 * high-pass filter state for each of twelve channels.
 */
package com.norvorix.ecg4gheart.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.StringUtil;
import com.norvorix.ecg4gheart.util.filter.Test;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * Lazily created singleton that holds the connected device, session flags that other code reads,
 * static parse state and per-channel filter buffers.
 */
public class BLEManager {


    public static final String TAG = "BLEManager";

    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static BLEManager manager;
    /**
     * Non-null only between onConnectSuccess and a connect failure, a disconnect callback or
     * disConnectedPassive; isConnected and writeData both depend on it.
     */
    private BleDevice mDevice;
    //初始数据是否发送完成，发送完成后才能正常解析数据
    private boolean initFinish = false;
    //是否进行滤波
    public boolean ecgFilter = false;
    //是否丢包
    public boolean pkgLoss = false;

    //开始检测
    public boolean startCheck = false;
    /**
     * Every outgoing frame starts with these two bytes, and calculateXor leaves them out of the
     * checksum.
     */
    public static final byte HEAD_1 = (byte) 0xaa;
    public static final byte HEAD_2 = (byte) 0xaa;
    public static final int headNub = 4;
    /**
     * Static parse state shared through the class and reset as a group by clearData, which runs
     * when notifications start and on every disconnect.
     */
    public static Byte head1Byte = null;
    public static Byte head2Byte = null;
    public static Byte head3Byte = null;
    public static Byte head4Byte = null;
    public static int tempDataCount = 0;
    public static int allDataCount = 0;
    public static byte[] onePack = null;

    /**
     * A single worker thread, so notification packets are handled one at a time in the order they
     * were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static Test test = new Test();

    public static int lossCount = 0;
    /**
     * Both heart-rate extremes go back to 0 on every disconnect callback.
     */
    public static int maxHr = 0;
    public static int minHr = 0;

    /**
     * No locking is done; the first caller creates the instance.
     */
    public static BLEManager getInstance() {
        if (manager == null) {
            manager = new BLEManager();
        }
        return manager;
    }

    public BleDevice getBleDevice() {
        return mDevice;
    }

    /**
     * Checks the held device reference rather than asking the library, so it becomes true at
     * connect success and false once a failure, a disconnect callback or disConnectedPassive
     * clears mDevice.
     */
    public boolean isConnected() {
        return mDevice != null;
    }

    /**
     * 蓝牙非主动断开
     */
    public void disConnectedPassive() {
        // Clears mDevice at once instead of waiting for onDisConnected, so isConnected and
        // writeData see no device straight away.
        disConnected();
        mDevice = null;
    }

    /**
     * 蓝牙主动断开
     */
    public void disConnected() {
        // mDevice is kept here; the onDisConnected callback clears it along with the session
        // flags.
        BleManager.getInstance()
                .disconnect(mDevice);
    }

    public boolean isInitFinish() {
        return initFinish;
    }

    public void setInitFinish(boolean initFinish) {
        this.initFinish = initFinish;
    }

    public boolean isEcgFilter() {
        return ecgFilter;
    }

    public void setEcgFilter(boolean ecgFilter) {
        this.ecgFilter = ecgFilter;
    }

    public boolean isStartCheck() {
        return startCheck;
    }

    public void setStartCheck(boolean startCheck) {
        this.startCheck = startCheck;
    }

    public boolean isPkgLoss() {
        return pkgLoss;
    }

    public void setPkgLoss(boolean pkgLoss) {
        this.pkgLoss = pkgLoss;
    }

    /**
     * Unlike the four flags above, this flag and firstBind are not reset by the connect-failure or
     * disconnect callbacks, so they carry over between connections.
     */
    private boolean professionalMode = false;

    public boolean isProfessionalMode() {
        return professionalMode;
    }

    public void setProfessionalMode(boolean professionalMode) {
        this.professionalMode = professionalMode;
    }

    private boolean firstBind = true;

    public boolean isFirstBind() {
        return firstBind;
    }

    public void setFirstBind(boolean firstBind) {
        this.firstBind = firstBind;
    }

    /**
     * 计算校验和
     */
    private byte calculateXor(byte[] order) {
        // XORs the command code, the length and the payload: it starts at index 2 and stops before
        // the last index, which is the still-empty checksum slot. Example: getDeviceTime's frame
        // aa aa 10 00 gives 0x10 ^ 0x00 = 0x10, so aa aa 10 00 10 is sent. The frame needs at
        // least three bytes.
        byte xor = order[2];
        for (int i = 3; i < order.length - 1; i++) {
            xor ^= order[i];
        }
        return xor;
    }

    /**
     * Runs after notifications are enabled and on disconnect, so parsing for each connection
     * starts from an empty state.
     */
    public void clearData() {
        head1Byte = null;
        head2Byte = null;
        head3Byte = null;
        head4Byte = null;
        // 数据包的位数（接收到的数据头中的位数）
        tempDataCount = 0;
        allDataCount = 0;
        onePack = null;
    }

    public void getDeviceTime() {
        // Five-byte query with an empty payload; every other five-byte command in this class
        // differs only in the code at index 2.
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x10;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getDeviceVersion() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x16;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getDeviceInfo() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x18;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void setTimeCommand() {
        //11是 指令长度
        int len = 11;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        //0x20 是 指令内容
        order[2] = 0x20;
        // A payload length of 6 bytes: year, month, day, hour, minute, second.
        order[3] = 0x06;
        Date date = new Date(System.currentTimeMillis());
        // Date.getYear counts from 1900, so subtracting 100 gives years since the start of the
        // century. getMonth is zero-based, which is why 1 is added.
        order[4] = (byte) (date.getYear() - 100);
        order[5] = (byte) (date.getMonth() + 1);
        order[6] = (byte) date.getDate();
        order[7] = (byte) date.getHours();
        order[8] = (byte) date.getMinutes();
        order[9] = (byte) date.getSeconds();
        //校验码
        order[10] = calculateXor(order);
        writeData(order);
    }

    public void setChannelCommand(byte flag) {
        int len = 6;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x30;
        order[3] = 0x01;
        // The flag is sent unchanged as the only payload byte; for example, flag 0x01 gives a
        // checksum of 0x30 ^ 0x01 ^ 0x01 = 0x30.
        order[4] = flag;
        order[5] = calculateXor(order);
        writeData(order);
    }

    /**
     * initBleDevice schedules this 100 ms after notifications are enabled; the fixed payload 0x02
     * gives a checksum of 0x40 ^ 0x01 ^ 0x02 = 0x43.
     */
    protected void setSystemInfo() {
        int len = 6;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) (0x40);
        order[3] = 0x01;
        order[4] = 0x02;
        order[5] = calculateXor(order);
        writeData(order);
    }

    public void setHolterTimeCommand(byte duration, byte startSeconds, byte decisiveSeconds) {
        int len = 8;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x50;
        order[3] = 0x03;
        // Three one-byte values are sent in argument order, so callers must fit each one into a
        // byte.
        order[4] = duration;
        order[5] = startSeconds;
        order[6] = decisiveSeconds;
        order[7] = calculateXor(order);
        writeData(order);
    }

    public void getEcgFilterMode() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x57;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void setUserIdCommand() {
        // The cached user model is dereferenced directly; only a null userId ends the method
        // without sending anything.
        String us = ((UserModel) ACache.get(BaseApp.baseApp).getAsObject("user_model")).userId;
        if (us == null) {
            return;
        }
        int len = 21;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) (0x60);
        // A 16-byte payload at indices 4 to 19. An id whose bytes are shorter leaves the remaining
        // slots zero, and the checksum still covers them.
        order[3] = 0x10;
        byte[] userIdBytes = StringUtil.stringToBytes(us);
        for (int i = 0; i < userIdBytes.length; i++) {
            order[4 + i] = userIdBytes[i];
        }
        order[20] = calculateXor(order);
        writeData(order);
    }

    public void setHolterModeInitTime() {
        int len = 11;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x61;
        order[3] = 0x06;
        Date date = new Date(System.currentTimeMillis());
        // Same six-field time layout as setTimeCommand, sent under code 0x61.
        order[4] = (byte) (date.getYear() - 100);
        order[5] = (byte) (date.getMonth() + 1);
        order[6] = (byte) date.getDate();
        order[7] = (byte) date.getHours();
        order[8] = (byte) date.getMinutes();
        order[9] = (byte) date.getSeconds();
        order[10] = calculateXor(order);
        writeData(order);
    }

    public void getHolterTimeCommand() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x51;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getFileNameCommand() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x62;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void setSingleLeadCommand(int empiricValue) {
        int len = 9;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x70;
        order[3] = 0x04;
        // Only the low eight bits of empiricValue are sent (300 becomes 0x2C), followed by three
        // zero bytes that fill the declared length of 4.
        order[4] = (byte) empiricValue;
        order[5] = (byte) 0x00;
        order[6] = (byte) 0x00;
        order[7] = (byte) 0x00;
        order[8] = calculateXor(order);
        writeData(order);
    }

    public void getUserIdCommand() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = 0x63;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getAbnormalState() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0x66;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getBaseStateInfo(byte data) {
        int len = 6;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb4;
        order[3] = 0x01;
        // One payload byte supplied by the caller, sent under code 0xb4.
        order[4] = data;
        order[5] = calculateXor(order);
        writeData(order);
    }

    public void getBatteryStatus() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xFF;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getWifiState() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb0;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void sendWifiSSID(String wifiSaveSsid) {
        // If the encoding lookup fails, the payload stays empty, and a five-byte frame with length
        // 0 is still sent.
        byte[] wifiSaveSsidBytes = new byte[0];
        try {
            wifiSaveSsidBytes = wifiSaveSsid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Frame size is the payload plus four bytes of headers, code and length plus one checksum
        // byte. For example, a 3-byte SSID gives an 8-byte frame with order[3] = 3 and the
        // checksum at index 7.
        int len = wifiSaveSsidBytes.length + 4 + 1;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb1;
        // The length field is one byte; the mask keeps the low eight bits of the payload size.
        order[3] = (byte) (wifiSaveSsidBytes.length & 0xFF);
        for (int i = 0; i < wifiSaveSsidBytes.length; i++) {
            order[i + 4] = wifiSaveSsidBytes[i];
        }
        order[len - 1] = calculateXor(order);
        writeData(order);
    }

    public void sendWifiPwd(String wifiSavePwd) {
        byte[] wifiSavePwdBytes = new byte[0];
        try {
            wifiSavePwdBytes = wifiSavePwd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Same framing and fallback as sendWifiSSID, under code 0xb2.
        int len = wifiSavePwdBytes.length + 4 + 1;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb2;
        order[3] = (byte) (wifiSavePwdBytes.length & 0xFF);
        for (int i = 0; i < wifiSavePwdBytes.length; i++) {
            order[i + 4] = wifiSavePwdBytes[i];
        }
        order[len - 1] = calculateXor(order);
        writeData(order);
    }

    public void setWifiConnect() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb3;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getSsidPwdInfo() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb5;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getWifiBaseVersion() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb6;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void closeWifiConnect() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb7;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void resetSsidPwd() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xb8;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getStorageInfo() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0x80;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getDeviceStatus() {
        int len = 5;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0xfd;
        order[3] = 0x00;
        order[4] = calculateXor(order);
        writeData(order);
    }

    public void getDeviceState() {
        int len = 6;
        byte[] order = new byte[len];
        order[0] = HEAD_1;
        order[1] = HEAD_2;
        order[2] = (byte) 0x79;
        order[3] = 0x01;
        // Unlike the other status queries, this one sends a single fixed payload byte, 0x03.
        order[4] = 0x03;
        order[5] = calculateXor(order);
        writeData(order);
    }

    /**
     * Results are only broadcast: MsgEvent code 5 when scanning starts, code 1 with each device as
     * it is found, and code 6 with the full list at the end.
     */
    public void scanDevice() {
        BleManager.getInstance()
                .scan(new BleScanCallback() {
                    @Override
                    public void onScanStarted(boolean success) {
                        if (BaseApp.isDebug)
                            System.out.println("ble start scanning bluetooth devices");
                        EventBus.getDefault()
                                .post(new MsgEvent<>(5));
                    }

                    @Override
                    public void onScanning(BleDevice result) {
                        EventBus.getDefault()
                                .post(new MsgEvent<>(1,
                                        result));
                    }

                    @Override
                    public void onScanFinished(List<BleDevice> scanResultList) {
                        if (BaseApp.isDebug)
                            System.out.println("ble bluetooth scan finish");
                        EventBus.getDefault()
                                .post(new MsgEvent<>(6,
                                        scanResultList));
                    }
                });
    }

    /**
     * Progress is broadcast as MsgEvent codes: 13 on start, 3 on failure, 21 then 2 on success,
     * and 20 then 4 on disconnect.
     */
    public void connectDevice(BleDevice device) {
        BleManager.getInstance()
                .connect(device, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                        EventBus.getDefault()
                                .post(new MsgEvent<>(13));
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        // Drops the device and all four session flags so a later attempt starts
                        // clean; parse state and heart-rate extremes are left unchanged on this
                        // path.
                        BLEManager.this.mDevice = null;
                        BLEManager.this.initFinish = false;
                        BLEManager.this.ecgFilter = false;
                        BLEManager.this.pkgLoss = false;
                        BLEManager.this.startCheck = false;
                        EventBus.getDefault()
                                .post(new MsgEvent<>(3));
                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        BLEManager.this.mDevice = null;
                        BLEManager.this.initFinish = false;
                        BLEManager.this.ecgFilter = false;
                        BLEManager.this.pkgLoss = false;
                        BLEManager.this.startCheck = false;
                        // Heart-rate extremes and parse state are cleared only on this path, not
                        // on connect failure.
                        BLEManager.maxHr = 0;
                        BLEManager.minHr = 0;
                        //清空解析的数据
                        clearData();
                        EventBus.getDefault()
                                .post(new MsgEvent<>(20));
                        EventBus.getDefault()
                                .post(new MsgEvent<>(4,
                                        device));

                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        // mDevice must be set before notifyDevice runs, because the setSystemInfo
                        // write queued by initBleDevice goes through writeData, which drops frames
                        // while mDevice is null.
                        BLEManager.this.mDevice = bleDevice;
                        EventBus.getDefault()
                                .post(new MsgEvent<>(21));
                        EventBus.getDefault()
                                .post(new MsgEvent<>(2,
                                        bleDevice));
                        notifyDevice(bleDevice);
                    }

                });
    }

    /**
     * Subscribes to characteristic bf02 of service bf01; writeData sends commands to bf03 of the
     * same service.
     */
    private void notifyDevice(BleDevice bleDevice) {
        BleManager.getInstance()
                .notify(bleDevice, "0000bf01-0000-1000-8000-00805f9b34fb",
                        "0000bf02-0000-1000-8000-00805f9b34fb", new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                // Parse state is cleared before the init command is scheduled, so
                                // bytes left over from an earlier session cannot mix with the
                                // first replies.
                                BLEManager.getInstance()
                                        .clearData();
                                initBleDevice();
                            }

                            @Override
                            public void onNotifyFailure(final BleException exception) {
                                if (BaseApp.isDebug)
                                    Log.i(TAG, "onNotifyFailure");
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                //原始数据
                                if(BaseApp.isDebug){
                                    Log.v("lsy","原始数据=="+ StringUtil.toHexString(data," "));
                                }
                                // The packet is queued instead of being handled in the callback;
                                // the single-thread executor keeps packets in arrival order.
                                executorService.submit(new BleHandleThread(data));
                            }
                        });
    }

    public void initBleDevice() {
        EventBus.getDefault()
                .post(new MsgEvent<>(22));
        // The handler runs on the main looper, so setSystemInfo goes out 100 ms after event 22 is
        // posted.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::setSystemInfo,
                100);
    }

    private void writeData(byte[] data) {
        // Frames built while no device is held are dropped without any error.
        if (mDevice == null) {
            return;
        }
        if (BaseApp.isDebug)
            Log.i(TAG, "begin write " + StringUtil.toHexString(data, " "));
        // The success and failure callbacks do nothing, so callers receive no result for a write.
        BleManager.getInstance()
                .write(mDevice,
                        "0000bf01-0000-1000-8000-00805f9b34fb",
                        "0000bf03-0000-1000-8000-00805f9b34fb",
                        data,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException e) {

                            }
                        });
    }

    /**
     * N is the filter window. Each channel has its own write index (hfptr), running sum (hfy) and
     * ring buffer (hfdata), and the arrays are sized from N when the instance is built.
     */
    private int N = 125, hfptrI = 0, hfptrII = 0, hfptrIII = 0, hfptrAvr = 0, hfptrAvl = 0,
            hfptrAvf = 0, hfptrV1 = 0, hfptrV2 = 0, hfptrV3 = 0, hfptrV4 = 0, hfptrV5 = 0,
            hfptrV6 = 0;
    private float hfyI = 0, hfyII = 0, hfyIII = 0, hfyAvr = 0, hfyAvl = 0, hfyAvf = 0, hfyV1 = 0,
            hfyV2 = 0, hfyV3 = 0, hfyV4 = 0, hfyV5 = 0, hfyV6 = 0;
    private float hfdataI[] = new float[N], hfdataII[] = new float[N], hfdataIII[] =
            new float[N], hfdataAvr[] = new float[N], hfdataAvl[] = new float[N], hfdataAvf[] =
            new float[N], hfdataV1[] = new float[N], hfdataV2[] = new float[N], hfdataV3[] =
            new float[N], hfdataV4[] = new float[N], hfdataV5[] = new float[N], hfdataV6[] =
            new float[N];

    /**
     * m selects one of twelve channels, each with its own state; any other m returns 0 and leaves
     * all state untouched. Each call subtracts the mean of the last N inputs from the input N/2 =
     * 62 calls earlier, which removes the slow baseline. A constant input c settles to a sum of
     * 125c and an output of c - c = 0. data must be non-null, because String.valueOf then yields
     * "null", which parseFloat rejects.
     */
    public short convertData(int m, Short data) {//for high frequencz pass filter
        float out;

        if (m == 1) {
            //I滤波
            hfyI += Float.parseFloat(String.valueOf(data));
            // Adds the new sample and subtracts the one about to be overwritten, which was written
            // N calls ago, so hfyI always holds the sum of the last N inputs.
            out = hfyI -= hfdataI[hfptrI];
            // Reads the delayed slot before the current slot is overwritten; at hfptrI = 10 the
            // index is 10 - 62 + 125 = 73, the sample stored 62 calls earlier. Until the buffer
            // fills, unwritten slots read as zero.
            out = hfdataI[hfptrI - N / 2 < 0 ? hfptrI - N / 2 + N : hfptrI - N / 2] - out / N;
            hfdataI[hfptrI] = data;
            hfptrI++;
            // Wraps the write index so it stays in the range 0 to N-1.
            if (hfptrI == N) {
                hfptrI = 0;
            }
        } else if (m == 2) {
            //II滤波
            hfyII += Float.parseFloat(String.valueOf(data));
            out = hfyII -= hfdataII[hfptrII];
            out = hfdataII[hfptrII - N / 2 < 0 ? hfptrII - N / 2 + N : hfptrII - N / 2] - out / N;
            hfdataII[hfptrII] = data;
            hfptrII++;
            if (hfptrII == N) {
                hfptrII = 0;
            }
        } else if (m == 3) {
            //III滤波
            hfyIII += Float.parseFloat(String.valueOf(data));
            out = hfyIII -= hfdataIII[hfptrIII];
            out = hfdataIII[hfptrIII - N / 2 < 0 ? hfptrIII - N / 2 + N : hfptrIII - N / 2] - out / N;
            hfdataIII[hfptrIII] = data;
            hfptrIII++;
            if (hfptrIII == N) {
                hfptrIII = 0;
            }
        } else if (m == 4) {
            //avr滤波
            hfyAvr += Float.parseFloat(String.valueOf(data));
            out = hfyAvr -= hfdataAvr[hfptrAvr];
            out = hfdataAvr[hfptrAvr - N / 2 < 0 ? hfptrAvr - N / 2 + N : hfptrAvr - N / 2] - out / N;
            hfdataAvr[hfptrAvr] = data;
            hfptrAvr++;
            if (hfptrAvr == N) {
                hfptrAvr = 0;
            }
        } else if (m == 5) {
            //avl滤波
            hfyAvl += Float.parseFloat(String.valueOf(data));
            out = hfyAvl -= hfdataAvl[hfptrAvl];
            out = hfdataAvl[hfptrAvl - N / 2 < 0 ? hfptrAvl - N / 2 + N : hfptrAvl - N / 2] - out / N;
            hfdataAvl[hfptrAvl] = data;
            hfptrAvl++;
            if (hfptrAvl == N) {
                hfptrAvl = 0;
            }
        } else if (m == 6) {
            //avf滤波
            hfyAvf += Float.parseFloat(String.valueOf(data));
            out = hfyAvf -= hfdataAvf[hfptrAvf];
            out = hfdataAvf[hfptrAvf - N / 2 < 0 ? hfptrAvf - N / 2 + N : hfptrAvf - N / 2] - out / N;
            hfdataAvf[hfptrAvf] = data;
            hfptrAvf++;
            if (hfptrAvf == N) {
                hfptrAvf = 0;
            }
        } else if (m == 7) {
            //V1滤波
            hfyV1 += Float.parseFloat(String.valueOf(data));
            out = hfyV1 -= hfdataV1[hfptrV1];
            out = hfdataV1[hfptrV1 - N / 2 < 0 ? hfptrV1 - N / 2 + N : hfptrV1 - N / 2] - out / N;
            hfdataV1[hfptrV1] = data;
            hfptrV1++;
            if (hfptrV1 == N) {
                hfptrV1 = 0;
            }
        } else if (m == 8) {
            //V2滤波
            hfyV2 += Float.parseFloat(String.valueOf(data));
            out = hfyV2 -= hfdataV2[hfptrV2];
            out = hfdataV2[hfptrV2 - N / 2 < 0 ? hfptrV2 - N / 2 + N : hfptrV2 - N / 2] - out / N;
            hfdataV2[hfptrV2] = data;
            hfptrV2++;
            if (hfptrV2 == N) {
                hfptrV2 = 0;
            }
        } else if (m == 9) {
            //V3滤波
            hfyV3 += Float.parseFloat(String.valueOf(data));
            out = hfyV3 -= hfdataV3[hfptrV3];
            out = hfdataV3[hfptrV3 - N / 2 < 0 ? hfptrV3 - N / 2 + N : hfptrV3 - N / 2] - out / N;
            hfdataV3[hfptrV3] = data;
            hfptrV3++;
            if (hfptrV3 == N) {
                hfptrV3 = 0;
            }
        } else if (m == 10) {
            //V4滤波
            hfyV4 += Float.parseFloat(String.valueOf(data));
            out = hfyV4 -= hfdataV4[hfptrV4];
            out = hfdataV4[hfptrV4 - N / 2 < 0 ? hfptrV4 - N / 2 + N : hfptrV4 - N / 2] - out / N;
            hfdataV4[hfptrV4] = data;
            hfptrV4++;
            if (hfptrV4 == N) {
                hfptrV4 = 0;
            }
        } else if (m == 11) {
            //V5滤波
            hfyV5 += Float.parseFloat(String.valueOf(data));
            out = hfyV5 -= hfdataV5[hfptrV5];
            out = hfdataV5[hfptrV5 - N / 2 < 0 ? hfptrV5 - N / 2 + N : hfptrV5 - N / 2] - out / N;
            hfdataV5[hfptrV5] = data;
            hfptrV5++;
            if (hfptrV5 == N) {
                hfptrV5 = 0;
            }
        } else if (m == 12) {
            //V6滤波
            hfyV6 += Float.parseFloat(String.valueOf(data));
            out = hfyV6 -= hfdataV6[hfptrV6];
            out = hfdataV6[hfptrV6 - N / 2 < 0 ? hfptrV6 - N / 2 + N : hfptrV6 - N / 2] - out / N;
            hfdataV6[hfptrV6] = data;
            hfptrV6++;
            if (hfptrV6 == N) {
                hfptrV6 = 0;
            }
        } else {
            return 0;
        }
        // The cast to short drops the fractional part, truncating toward zero.
        return (short) out;
    }

}
