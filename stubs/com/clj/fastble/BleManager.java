/**
 * Stand-in for FastBle's BleManager (library not served). There is no radio here: a scan finds the
 * simulated recorder (standin.recorder.Recorder) while it advertises, and connect, notify, indicate,
 * write and disconnect go to it. Every callback arrives later on the main looper, never inside the
 * call. Bluetooth on/off is the real BluetoothAdapter state.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.recorder.Recorder;

/**
 * Unlike FastBle, which can keep several devices connected and a notify callback for each
 * characteristic, this stub tracks only the most recent successful connect. That link keeps one
 * notify and one indicate characteristic, whichever were asked for last. A write sends and reports
 * all its 20-byte packets in one pass on the main looper, rather than waiting for each packet to
 * be acknowledged.
 */
public class BleManager {
    private static final int PACKET_SIZE = 20;
    private static BleManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    private volatile Gatt gatt;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public boolean isSupportBle() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        startScan(callback, null);
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        startScan(null, callback);
    }

    public void cancelScan() {
        main.post(() -> {
            if (scan != null) {
                scan.finish();
            }
        });
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        main.post(() -> {
            callback.onStartConnect();
            main.postDelayed(() -> {
                Recorder recorder = Recorder.get();
                Gatt g = new Gatt(device, callback);
                if (isBlueEnable() && recorder.getMac().equalsIgnoreCase(device.getMac()) && recorder.connect(g)) {
                    gatt = g;
                    callback.onConnectSuccess(device, null, BluetoothGatt.GATT_SUCCESS);
                } else {
                    callback.onConnectFail(device, new BleException("device " + device.getMac() + " not reachable"));
                }
            }, 200);
        });
    }

    public boolean isConnected(String mac) {
        Gatt g = gatt;
        return g != null && g.device.getMac().equalsIgnoreCase(mac) && Recorder.get().isConnected(g);
    }

    public void notify(BleDevice device, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        main.post(() -> {
            Gatt g = find(device);
            if (g == null) {
                callback.onNotifyFailure(new BleException("device not connected"));
                return;
            }
            g.notifyChar = uuidNotify;
            g.notifyCallback = callback;
            if (Recorder.get().enableNotify(g, uuidService, uuidNotify)) {
                callback.onNotifySuccess();
            } else {
                callback.onNotifyFailure(new BleException("this characteristic not support notify"));
            }
        });
    }

    public void indicate(BleDevice device, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        main.post(() -> {
            Gatt g = find(device);
            if (g == null) {
                callback.onIndicateFailure(new BleException("device not connected"));
                return;
            }
            g.indicateChar = uuidIndicate;
            g.indicateCallback = callback;
            if (Recorder.get().enableNotify(g, uuidService, uuidIndicate)) {
                callback.onIndicateSuccess();
            } else {
                callback.onIndicateFailure(new BleException("this characteristic not support indicate"));
            }
        });
    }

    /** Splits data into 20-byte packets, as a default-MTU link does, reporting each one. */
    public void write(BleDevice device, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        byte[] copy = data == null ? new byte[0] : data.clone();
        main.post(() -> {
            Gatt g = find(device);
            Recorder recorder = Recorder.get();
            if (g == null || copy.length == 0 || !recorder.canWrite(uuidService, uuidWrite)) {
                callback.onWriteFailure(new BleException("write failed: not connected, empty data or not writable"));
                return;
            }
            int total = (copy.length + PACKET_SIZE - 1) / PACKET_SIZE;
            for (int i = 0; i < total; i++) {
                byte[] packet = Arrays.copyOfRange(copy, i * PACKET_SIZE, Math.min(copy.length, (i + 1) * PACKET_SIZE));
                recorder.write(g, uuidWrite, packet);
                callback.onWriteSuccess(i + 1, total, packet);
            }
        });
    }

    public void disconnect(BleDevice device) {
        main.post(() -> {
            Gatt g = gatt;
            if (g != null && device != null && g.device.getMac().equalsIgnoreCase(device.getMac())) {
                close(g);
            }
        });
    }

    public void disconnectAllDevice() {
        main.post(() -> {
            Gatt g = gatt;
            if (g != null) {
                close(g);
            }
        });
    }

    private void close(Gatt g) {
        gatt = null;
        Recorder.get().disconnect(g);
        g.callback.onDisConnected(true, g.device, null, BluetoothGatt.GATT_SUCCESS);
    }

    private Gatt find(BleDevice device) {
        Gatt g = gatt;
        if (g == null || device == null || !g.device.getMac().equalsIgnoreCase(device.getMac())
                || !Recorder.get().isConnected(g)) {
            return null;
        }
        return g;
    }

    private void startScan(BleScanCallback listCallback, BleScanAndConnectCallback connectCallback) {
        BleScanRuleConfig rule = scanRule;
        main.post(() -> {
            // A scan started before Recorder.reset() is stale and does not block a new one.
            boolean started = isBlueEnable() && (scan == null || scan.recorder != Recorder.get());
            if (listCallback != null) {
                listCallback.onScanStarted(started);
            } else {
                connectCallback.onScanStarted(started);
            }
            if (started) {
                scan = new Scan(rule, listCallback, connectCallback);
                main.postDelayed(scan, 300);
            }
        });
    }

    /** One scan: looks for the recorder about once a second until the rule's timeout. */
    private final class Scan implements Runnable {
        private final BleScanRuleConfig rule;
        private final BleScanCallback listCallback;
        private final BleScanAndConnectCallback connectCallback;
        private final List<BleDevice> found = new ArrayList<>();
        private final Recorder recorder = Recorder.get();
        private final long end;

        Scan(BleScanRuleConfig rule, BleScanCallback listCallback, BleScanAndConnectCallback connectCallback) {
            this.rule = rule;
            this.listCallback = listCallback;
            this.connectCallback = connectCallback;
            this.end = SystemClock.uptimeMillis() + rule.getScanTimeOut();
        }

        @Override
        public void run() {
            if (scan != this) return;
            if (found.isEmpty() && recorder.isAdvertising() && rule.matches(recorder.getName(), recorder.getServiceUuid())) {
                BleDevice device = new BleDevice(recorder.getName(), recorder.getMac());
                found.add(device);
                if (listCallback != null) {
                    listCallback.onScanning(device);
                } else {
                    connectCallback.onScanning(device);
                    finish();
                    return;
                }
            }
            long left = end - SystemClock.uptimeMillis();
            if (left <= 0) {
                finish();
            } else {
                main.postDelayed(this, Math.min(1000, left));
            }
        }

        void finish() {
            if (scan != this) return;
            scan = null;
            if (listCallback != null) {
                listCallback.onScanFinished(found);
                return;
            }
            BleDevice device = found.isEmpty() ? null : found.get(0);
            connectCallback.onScanFinished(device);
            if (device != null) {
                connect(device, connectCallback);
            }
        }
    }

    /** An open connection to the recorder; the recorder calls back through it on the main looper. */
    private final class Gatt implements Recorder.Link {
        final BleDevice device;
        final BleGattCallback callback;
        String notifyChar;
        BleNotifyCallback notifyCallback;
        String indicateChar;
        BleIndicateCallback indicateCallback;

        Gatt(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onNotify(String characteristic, byte[] value) {
            if (notifyCallback != null && characteristic.equalsIgnoreCase(notifyChar)) {
                notifyCallback.onCharacteristicChanged(value);
            } else if (indicateCallback != null && characteristic.equalsIgnoreCase(indicateChar)) {
                indicateCallback.onCharacteristicChanged(value);
            }
        }

        @Override
        public void onDropped() {
            if (gatt == this) {
                gatt = null;
            }
            // 8 = connection timeout, as a link lost out of range reports it.
            callback.onDisConnected(false, device, null, 8);
        }
    }
}
