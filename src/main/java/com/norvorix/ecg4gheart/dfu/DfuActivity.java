/*
 * Runs a firmware update for the connected BLE device: initData reads the version and device name
 * from the launching intent and asks the presenter to check for newer firmware. After user
 * confirmation, downloadFirmware prepares a zip file under the app's files directory and hands it
 * to the presenter, which reports back through the DfuContract.View callbacks. downloadFinish
 * starts the DFU service on that zip, and the registered progress listener updates the two
 * progress bars and the status text. isUpgrade stays true from download start until failure or the
 * end of the transfer and blocks back navigation meanwhile.
 */
package com.norvorix.ecg4gheart.dfu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.listener.MyDfuProgressListener;
import com.norvorix.ecg4gheart.model.VersionInfo;
import com.norvorix.ecg4gheart.serivce.DfuService;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.io.File;
import java.io.IOException;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends MvpBaseActivity<DfuContract.Presenter> implements DfuContract.View {
    private QMUITopBar topBar;
    private TextView textVersion;
    private TextView textTips;
    private QMUIProgressBar progressBar1;
    private QMUIProgressBar progressBar2;

    /**
     * Taken from the shared BLE manager in initData; its MAC and name address the DFU transfer.
     */
    private BleDevice bleDevice;
    private String versionInfo = "";
    private String deviceName = "";
    /**
     * True while a download or transfer is running; onBackPressed refuses to leave while it is
     * set.
     */
    private boolean isUpgrade = false;
    /**
     * Absolute path of the downloaded zip, kept so resetBle can delete it.
     */
    private String filePath = "";
    /**
     * Request code matched against the picker result in onActivityResult.
     */
    public static final int REQUEST_FILE_PICKER = 10;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dfu;
    }

    @Override
    protected DfuContract.Presenter getPresenter() {
        return new DfuPresenter(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.firmware_update));

        textVersion = findView(R.id.textVersion);
        textTips = findView(R.id.textTips);
        progressBar1 = findView(R.id.progressBar1);
        progressBar2 = findView(R.id.progressBar2);
    }

    @Override
    protected void initData() {
        bleDevice = BLEManager.getInstance().getBleDevice();
        // Extras from the launching screen; the version string is displayed and sent for the
        // update check.
        versionInfo = getIntent().getStringExtra("versionInfo");
        deviceName = getIntent().getStringExtra("deviceName");

        textVersion.setText(versionInfo);

        //检查更新
        String type = "benecare B".equalsIgnoreCase(deviceName) ? "BENECARE_B" : "BENECARE_U";
        // The type comes from a case-insensitive match of the device name against one fixed name:
        // a match sends the first type string, and any other name, null included, sends the
        // second.
        mPresenter.checkUpdate(this, type, versionInfo);


    }

    /**
     * Registers the DFU progress listener, paired with the unregister in onDestroy, so progress
     * reaches this activity only while it exists.
     */
    @Override
    protected void initListener() {
        //返回
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(
                (v) -> onBackPressed()
        );

        //注册升级进度监听器
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no progress callback lands on a torn-down
        // activity.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        super.onDestroy();
    }

    //手机返回键监听
    @Override
    public void onBackPressed() {
        //升级中不允许返回
        if (isUpgrade) {
            // While an update runs the user only gets an explanatory dialog; leaving becomes
            // possible once isUpgrade is cleared.
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(getString(R.string.being_upgraded_wait_until_completed))
                    .addAction(0, getResources().getString(R.string.sure), 0, (dialog, index) -> {
                        dialog.dismiss();
                    })
                    .create().show();
        } else {
            finish();
        }
    }

    /**
     * Shows the download UI, marks the update as running, and asks the presenter to download url
     * into <version>.zip under the app's private download folder.
     */
    private void downloadFirmware(String url, String version) {
        textTips.setVisibility(View.VISIBLE);
        textTips.setText(R.string.firmware_downloading);
        progressBar1.setVisibility(View.VISIBLE);
        isUpgrade = true;

        //文件夹路径
        String fileParentPath = getFilesDir().getAbsolutePath() + "/download/";
        File fileParent = new File(fileParentPath);
        // Creates the download folder on first use.
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }

        try {
            //文件路径
            File file = new File(fileParentPath, version + ".zip");
            // Rejects a version that would resolve outside the download folder: for example "../x"
            // canonicalizes to files/x.zip, which does not start with the folder path plus
            // separator, so it ends as a download error.
            if (!file.getCanonicalPath().startsWith(fileParent.getCanonicalPath() + File.separator)) {
                downloadError();
                return;
            }
            if (!file.exists()) {
                // An existing file for the same version is reused as the destination.
                file.createNewFile();
            }
            // Recorded before the download starts so resetBle can delete the file even if the
            // transfer later fails.
            filePath = file.getAbsolutePath();
            mPresenter.download(url, file);//下载更新固件
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure while resolving or creating the file ends in the same download-error
            // state.
            downloadError();
        }
    }

    /*******************************************对外UI事件*******************************************/
    @Override
    public void versionSuccess(VersionInfo info) {
        //是否升级
        if (info.upGradation) {
            // Newer firmware: cancelling closes the screen, and confirming starts downloadFirmware
            // with the server's URL and version.
            new QMUIDialog.MessageDialogBuilder(this)
                    .setCanceledOnTouchOutside(false)
                    .setMessage(String.format(getString(R.string.new_firmware_version_tips), info.version))
                    .addAction(getString(R.string.cancel), (dialog, index) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .addAction(0, getResources().getString(R.string.sure), 0, (dialog, index) -> {
                        dialog.dismiss();
                        downloadFirmware(info.url, info.version);
                    })
                    .create().show();
        } else {
            // Already current: this non-cancellable dialog's only action closes the screen.
            new QMUIDialog.MessageDialogBuilder(this)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setMessage(getString(R.string.latest_firmware_version))
                    .addAction(0, getResources().getString(R.string.sure), 0, (dialog, index) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .create().show();
        }
    }

    @Override
    public void versionError() {
        // A failed version check also closes the screen once acknowledged.
        new QMUIDialog.MessageDialogBuilder(this)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setMessage(getString(R.string.server_data_error))
                .addAction(0, getResources().getString(R.string.sure), 0, (dialog, index) -> {
                    dialog.dismiss();
                    finish();
                })
                .create().show();
    }

    @Override
    public void downloadProgress(int percent) {
        // Posted with runOnUiThread so progress can be reported from any thread; for example
        // percent 42 sets the bar to 42 and appends "42%" to the downloading text.
        runOnUiThread(() -> progressBar1.setProgress(percent));
        runOnUiThread(() -> textTips.setText(getString(R.string.firmware_downloading) + " " + percent + "%"));
    }

    @Override
    public void downloadError() {
        // Clearing isUpgrade lets the back button work again after a failed download.
        isUpgrade = false;
        runOnUiThread(() -> textTips.setText(R.string.firmware_download_error));
    }

    @Override
    public void downloadFinish(String outZipFile) {
        try {
            // The two one-second pauses block the calling thread and space out the status messages
            // before the transfer starts.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> textTips.setText(R.string.firmware_download_complete));

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> textTips.setText(R.string.waiting_for_upgrade));

        // Configures the transfer for the device from the BLE manager using the downloaded zip:
        // bond not kept, the service notification disabled, packet receipt notifications switched
        // off with a value of 10 set, and buttonless entry into secure DFU allowed.
        final DfuServiceInitiator starter = new DfuServiceInitiator(bleDevice.getMac())
                .setDeviceName(bleDevice.getName())
                .setKeepBond(false)
                .setDisableNotification(true)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(10)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setZip(outZipFile);

        // Notification channels exist only from Android 8.0 (API 26), so the DFU channel is
        // created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        // From here on, progress arrives through mDfuProgressListener.
        starter.start(this, DfuService.class);
    }

    @Override
    public void scanAndConnect() {
        // Uses the normal text color, replacing any red or cyan left by an earlier result.
        textTips.setText(R.string.scan_and_connect_device);
        textTips.setTextColor(getResources().getColor(R.color.colorText));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //与文件选择有关的操作
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Only a successful picker result is acted on: the picked content is resolved to a
                // path and passed to the presenter for a local firmware update, and cancelled or
                // other results are ignored.
                if (requestCode == REQUEST_FILE_PICKER && data != null) {
                    Uri uri = data.getData();
                    String filePaths = FileUtils.getPath(this, data.getData());
                    mPresenter.firmwareUpdate(this, filePaths);//升级
                }
                break;
            case Activity.RESULT_CANCELED:
                break;
            default:
                break;
        }
    }

    /*******************************************固件升级*******************************************/
    private final DfuProgressListener mDfuProgressListener = new MyDfuProgressListener() {
        // Swaps the download bar for the transfer bar and starts it at 0.
        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            System.out.println("onDfuProcessStarted");
            progressBar1.setVisibility(View.GONE);
            progressBar2.setVisibility(View.VISIBLE);
            progressBar2.setProgress(0);
        }

        @Override
        public void onProgressChanged(String deviceAddress, final int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            System.out.println("deviceAddress = " + deviceAddress + ",percent=" + percent + ",speed=" + speed);
            // The transfer percentage drives the second bar and the status text; for example 75
            // shows the in-progress text followed by "75%".
            progressBar2.setProgress(percent);
            textTips.setText(getString(R.string.firmware_upgrade_in_progress) + " " + percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Completion hides the transfer bar, shows the restart hint in cyan and runs the
            // shared cleanup.
            System.out.println("onDfuCompleted");
            progressBar2.setVisibility(View.GONE);
            textTips.setText(R.string.upgrade_completed_wait_restart);
            textTips.setTextColor(getResources().getColor(R.color.cyan));
            resetBle();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // An aborted transfer shows a red interruption message and runs the same cleanup as
            // completion.
            isUpgrade = false;
            textTips.setText(R.string.firmware_upgrade_interrupted);
            textTips.setTextColor(getResources().getColor(R.color.redText));
            resetBle();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            System.out.println("onError");
            // Error code, type and message are not shown; every error gives the same red message
            // and cleanup.
            isUpgrade = false;
            textTips.setText(R.string.firmware_upgrade_error);
            textTips.setTextColor(getResources().getColor(R.color.redText));
            resetBle();
        }
    };

    /**
     * Shared cleanup after the transfer ends: clears isUpgrade, deletes the downloaded zip if it
     * exists, and reinstalls a scan rule limited to the app's service UUIDs with a 10-second
     * timeout.
     */
    private void resetBle() {
        isUpgrade = false;
        //删除下载的固件文件
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        //重新初始化扫描规则
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(AppConfig.SERVICE_UUIDS)
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private void openFileBrowser() {
        // Opens the system content picker for any openable file; the choice comes back through
        // onActivityResult under REQUEST_FILE_PICKER.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");//过滤文件格式
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_FILE_PICKER);
    }
}
