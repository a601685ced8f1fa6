/*
 * Runs the firmware update flow for the connected device. checkUpdate asks the server for a
 * version and hands a VersionInfo to the View. download saves the package to a file and reports
 * percent progress. firmwareUpdate starts a BLE chain: it enables indications, writes a one-byte
 * command, drops all connections, scans for a device named dfuName, connects and starts the Nordic
 * DFU service with the file. Each BLE step starts only from the previous step's success callback,
 * and every View call checks mView for null first.
 */
package com.norvorix.ecg4gheart.dfu;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;

import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.VersionInfo;
import com.norvorix.ecg4gheart.serivce.DfuService;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DfuPresenter extends DfuContract.Presenter {

    /**
     * Sole byte of the command writeDfu sends; once that write succeeds, the flow looks for a
     * device named dfuName instead of reconnecting to the current one.
     */
    private byte dfuEnterBootLoader = 1;
    private byte dfuSetName = 2;
    /**
     * Name filter for the scan after the command; the device found and connected under this name
     * receives the zip.
     */
    private String dfuName = "DfuTarg";
    /**
     * Characteristic and service UUIDs on the connected device, used both to enable indications
     * and for the command write.
     */
    private String dfuUuid = "8ec90001-f315-4f60-9fb8-838830daea50";
    private String dfuServiceUuid = "0000fe59-0000-1000-8000-00805f9b34fb";

    public DfuPresenter(DfuContract.View view) {
        super(view);
    }

    @Override
    void checkUpdate(Context mContext, String productId, String version) {
        // Loading is shown in onStart and hidden in both onError and onNext, so each outcome this
        // subscriber handles clears it.
        ApiRequest.firmwareUpdate(mContext, productId, version, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
                if (mView != null) {
                    mView.versionError();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                // Only resultCode "200" yields a VersionInfo; any other code hides loading but
                // calls neither versionSuccess nor versionError.
                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is untyped, so it is serialized back to JSON and parsed into
                        // VersionInfo; the JSONObject step throws JSONException when that JSON is
                        // not an object, for example an array or null, and this is reported as
                        // versionError.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        VersionInfo versionInfo = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<VersionInfo>() {
                        }.getType());
                        if (mView != null) {
                            mView.versionSuccess(versionInfo);
                        }
                    } catch (JSONException e) {
                        if (mView != null) {
                            mView.versionError();
                        }
                    }
                }
            }
        });
    }

    @Override
    void download(String url, File destFile) {
        // OkHttp runs both callbacks below on its own background thread, so the View methods are
        // called off the main thread.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mView != null) {
                    mView.downloadError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is reported as downloadError before destFile is opened.
                if (!response.isSuccessful()) {
                    response.close();
                    if (mView != null) {
                        mView.downloadError();
                    }
                    return;
                }
                long total = response.body().contentLength();
                InputStream is = response.body().byteStream();
                FileOutputStream fos = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                long current = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    current += len;
                    // current is a long, so current * 100 does not overflow for large files; with
                    // total 2048, a first read of 1024 bytes gives 1024 * 100 / 2048 = 50.
                    // contentLength() is -1 when the size is unknown, and progress then stays 0.
                    int progress = total > 0 ? (int) (current * 100 / total) : 0;
                    if (mView != null) {
                        mView.downloadProgress(progress);
                    }
                }
                is.close();
                fos.close();

                // downloadFinish comes only after the whole body is written and both streams are
                // closed.
                if (mView != null) {
                    mView.downloadFinish(destFile.getAbsolutePath());
                }
            }
        });
    }

    @Override
    void firmwareUpdate(Activity activity, String path) {
        // With no device held by BLEManager the call returns without telling the View.
        BleDevice bleDevice = BLEManager.getInstance().getBleDevice();
        if (bleDevice == null) {
            return;
        }
        // The command write happens only from onIndicateSuccess; the other two callbacks take no
        // action.
        BleManager.getInstance().indicate(bleDevice, dfuServiceUuid, dfuUuid, new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
                writeDfu(activity, path, bleDevice);
            }

            @Override
            public void onIndicateFailure(BleException exception) {

            }

            @Override
            public void onCharacteristicChanged(byte[] data) {

            }
        });
    }

    private void writeDfu(Activity activity, String path, BleDevice bleDevice) {
        byte[] data = {dfuEnterBootLoader};
        BleManager.getInstance().write(
                bleDevice,
                dfuServiceUuid,
                dfuUuid,
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // The View hears of the scan-and-connect phase before scanDfu drops the
                        // current link.
                        if (mView != null) {
                            mView.scanAndConnect();
                        }
                        scanDfu(activity, path);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    private void scanDfu(Activity activity, String path) {
        // Existing links are dropped first, then the scan rule on the shared BleManager is
        // replaced by a filter on dfuName, which later scans through that instance also use until
        // another rule is set.
        BleManager.getInstance().disconnectAllDevice();
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, dfuName)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onScanning(BleDevice bleDevice) {

            }

            @Override
            public void onScanFinished(BleDevice scanResultList) {

            }

            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The initiator targets the MAC and name of the device just connected under
                // dfuName; bonds are not kept and packet receipt notifications are off.
                final DfuServiceInitiator starter = new DfuServiceInitiator(bleDevice.getMac())
                        .setDeviceName(bleDevice.getName())
                        .setKeepBond(false)
                        .setDisableNotification(true)
                        .setPacketsReceiptNotificationsEnabled(false)
                        .setPacketsReceiptNotificationsValue(10)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                starter.setZip(path);
                // On API 26 and above, notifications need a channel, so the DFU library's channel
                // is created before the service starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DfuServiceInitiator.createDfuNotificationChannel(activity);
                }
                // The update now runs in DfuService; this presenter gets no further callback.
                starter.start(activity, DfuService.class);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            }
        });
    }
}
