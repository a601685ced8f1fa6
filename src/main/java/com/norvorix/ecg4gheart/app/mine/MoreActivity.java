/*
 * Runs the "More" settings screen: it shows the app version, file read mode, language and a
 * professional-mode switch, and sends each tap to another screen or a bottom sheet. Choices
 * persist in ACache under "read_type", "language_index" and "mode_professional". After setup it
 * asks BLEManager for the device version and device info, and the answers arrive later through
 * EventBus in onMsgEvent. onMsgEvent caches a version event, a device-info event and a charging
 * flag, and the firmware entry needs all three before it opens the update screen. The activity
 * stays registered on EventBus from onCreate until onDestroy.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.account.AccountSecurityActivity;
import com.norvorix.ecg4gheart.app.mine.doctor.MyDoctorActivity;
import com.norvorix.ecg4gheart.app.mine.log.LogInfoActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.dfu.DfuActivity;
import com.norvorix.ecg4gheart.event.ChargeInfoEvent;
import com.norvorix.ecg4gheart.event.DeviceInfoEvent;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.event.VersionInfoEvent;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.AppUtils;
import com.norvorix.ecg4gheart.util.LanguageType;
import com.norvorix.ecg4gheart.util.LanguageUtil;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreActivity extends BaseActivity {

    private QMUITopBar topBar;
    private QMUILinearLayout layoutAgreement;
    private QMUILinearLayout layoutFile;
    private QMUILinearLayout layoutAbout;
    private QMUILinearLayout layoutVersion;
    private QMUILinearLayout layoutFirmware;
    private QMUILinearLayout layoutPrivacy;
    private QMUILinearLayout layoutLanguage;
    private QMUILinearLayout layoutAccount;
    private QMUILinearLayout layoutDoctor;
    private QMUILinearLayout layoutLog;
    private TextView textVersion;
    private TextView textValue;
    private TextView textLanguage;
    private TextView textFirmware;
    private SwitchCompat switchFilter;
    /**
     * Both sheets are built on the first tap of their row and then reused, so later taps only show
     * them again.
     */
    private QMUIBottomSheet fileSheet;
    private QMUIBottomSheet languageSheet;
    /**
     * Index 0 matches the stored "external_storage" value and index 1 matches "usb_manager". The
     * same order is used when reading and writing "read_type".
     */
    private String[] readWay;
    /**
     * The position in this array is what gets stored as "language_index". The language sheet reads
     * entries 0 to 2.
     */
    private String[] languageArray;
    private QMUILinearLayout layoutPersonInfo, layoutSdk;
    /**
     * Starts false and changes only when an action 814 event arrives. Until then, tapping the
     * firmware row shows the charging toast.
     */
    private boolean isCharging = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Events posted before this call, or after unregister in onDestroy, never reach
        // onMsgEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.more));
        layoutAgreement = findView(R.id.layoutAgreement);
        layoutFile = findView(R.id.layoutFile);
        layoutAbout = findView(R.id.layoutAbout);
        layoutVersion = findView(R.id.layoutVersion);
        layoutFirmware = findView(R.id.layoutFirmware);
        layoutPrivacy = findView(R.id.layoutPrivacy);
        layoutLanguage = findView(R.id.layoutLanguage);
        layoutAccount = findView(R.id.layoutAccount);
        layoutDoctor = findView(R.id.layoutDoctor);
        layoutLog = findView(R.id.layoutLog);
        textVersion = findView(R.id.textVersion);
        textValue = findView(R.id.textValue);
        textLanguage = findView(R.id.textLanguage);
        textFirmware = findView(R.id.textFirmware);
        switchFilter = findView(R.id.switchFilter);
        layoutPersonInfo=findView(R.id.layoutPersonInfo);
        layoutSdk=findView(R.id.layoutSdk);
    }

    @Override
    protected void initData() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        textVersion.setText("v" + AppUtils.getAppVersionName(this));
        readWay = getResources().getStringArray(R.array.array_file_read);
        languageArray = getResources().getStringArray(R.array.array_language);
        // Any other value, including a missing key, shows the first read option.
        if ("usb_manager".equals(ACache.get(this).getAsString("read_type"))) {
            textValue.setText(readWay[1]);
        } else {
            textValue.setText(readWay[0]);
        }
        // A missing index falls back to "0". For example, a stored "2" shows languageArray[2].
        String language = ACache.get(this).getString("language_index");
        if (TextUtils.isEmpty(language)) {
            language = "0";
        }
        textLanguage.setText(languageArray[Integer.parseInt(language)]);
        String mode = ACache.get(this).getString("mode_professional");
        // The switch is on for any stored value except empty or "0". For example, "1" checks it
        // and a missing key leaves it off.
        if (!TextUtils.isEmpty(mode) && !"0".equals(mode)) {
            switchFilter.setChecked(true);
        } else {
            switchFilter.setChecked(false);
        }
        // The log entry is shown only in debug builds.
        layoutLog.setVisibility(BaseApp.isDebug ? View.VISIBLE : View.GONE);
        // The two requests are sent 500 ms apart. Neither call returns the data; the replies come
        // back as events handled in onMsgEvent.
        new Handler().postDelayed(() -> BLEManager.getInstance().getDeviceVersion(), 500);
        new Handler().postDelayed(() -> BLEManager.getInstance().getDeviceInfo(), 1000);
    }

    @Override
    protected void initListener() {
        layoutDoctor.setOnClickListener(this);
        layoutAgreement.setOnClickListener(this);
        layoutPrivacy.setOnClickListener(this);
        layoutFile.setOnClickListener(this);
        layoutAbout.setOnClickListener(this);
        layoutVersion.setOnClickListener(this);
        layoutLanguage.setOnClickListener(this);
        layoutAccount.setOnClickListener(this);
        layoutLog.setOnClickListener(this);
        layoutFirmware.setOnClickListener(this);
        layoutPersonInfo.setOnClickListener(this);
        layoutSdk.setOnClickListener(this);
        // Each toggle stores "1" or "0" and sends the new mode to the device. The stored value is
        // the one initData reads to restore the switch.
        switchFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            System.out.println("isChecked  = " + isChecked);
            ACache.get(this).put("mode_professional", isChecked ? "1" : "0");
            BLEManager.getInstance().setProfessionalMode(isChecked);
        });
    }

    /**
     * These hold the latest payloads from actions 815 and 809. Both stay null until their events
     * arrive, and the firmware tap checks both.
     */
    private VersionInfoEvent infoEvent;
    private DeviceInfoEvent deviceInfoEvent;

    /**
     * Delivered on the main thread, so the handler can update the TextView directly. The cast for
     * each action matches the payload type that action carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (815 == event.getAction()) {//版本信息
            infoEvent = (VersionInfoEvent) event.getT();
            // A null version is treated as empty, which leaves the firmware label unchanged.
            String version = infoEvent.version == null ? "" : infoEvent.version;
            if (!TextUtils.isEmpty(version)) {
                // The version is cut at the first "_" and then at the first "-". For example,
                // "2.0.1-rc_x" becomes "2.0.1-rc" and then "2.0.1", which is shown as "v2.0.1".
                version = version.split("_")[0];
                version = version.split("-")[0];
                textFirmware.setText("v" + version);
            }
        } else if (809 == event.getAction()) {//设备信息
            deviceInfoEvent = (DeviceInfoEvent) event.getT();
        } else if (814 == event.getAction()) {//充电状态
            isCharging = ((ChargeInfoEvent) event.getT()).isCharging;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutDoctor) {
            startActivity(new Intent(this, MyDoctorActivity.class));
        } else if (v.getId() == R.id.layoutAgreement) {//用户协议
            String url = "https://testenv.vendor.example/user-protocol/#/fileView?url=https://cdn.vendor.example/files/pdf/user_agreement_cn.pdf";
            goWebView(url, getString(R.string.user_agreement));
        } else if (v.getId() == R.id.layoutPrivacy) {//隐私协议
            String url = "https://resource.partner.example/personageOne/#/policyAgreementTemplate?code=NO000003";
            goWebView(url, getString(R.string.privacy_policy));
        } else if (v.getId() == R.id.layoutAbout) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } else if (v.getId() == R.id.layoutAccount) {
            startActivity(new Intent(this, AccountSecurityActivity.class));
        } else if (v.getId() == R.id.layoutVersion) {

        } else if (v.getId() == R.id.layoutLog) {
            startActivity(new Intent(this, LogInfoActivity.class));
        } else if (v.getId() == R.id.layoutFirmware) {
            // Three gates run in order: no connection returns silently, not charging shows a long
            // toast, and missing version or device info does nothing. Only when all three pass
            // does the update screen open.
            if (!BLEManager.getInstance().isConnected()) {
                return;
            }
            if (!isCharging) {
                Toast.makeText(this, "请在充电状态下进行升级操作！", Toast.LENGTH_LONG).show();
                return;
            }
            if (infoEvent != null && deviceInfoEvent != null) {
                Intent intent = new Intent(this, DfuActivity.class);
                // The update screen receives the trimmed version text (empty if null) and the
                // trimmed device name.
                intent.putExtra("versionInfo", infoEvent.version == null ? "" : infoEvent.version.trim());
                intent.putExtra("deviceName", deviceInfoEvent.name.trim());
                startActivity(intent);
            }
        }else if (v.getId()==R.id.layoutPersonInfo){
            // Uses the same extras as goWebView, with the title set inline.
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("url","https://resource.partner.example/personageOne/#/policyAgreementTemplate?code=NO000009");
            intent.putExtra("title","个人信息收集清单");
            startActivity(intent);
        }else if (v.getId()==R.id.layoutSdk){
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("url","https://resource.partner.example/personageOne/#/policyAgreementTemplate?code=NO000008");
            intent.putExtra("title","第三方信息共享清单");
            startActivity(intent);
        } else if (v.getId() == R.id.layoutFile) {
            // The listener captures readWay, so the sheet always offers the two options loaded in
            // initData.
            if (fileSheet == null) {
                fileSheet = new QMUIBottomSheet.BottomListSheetBuilder(this)
                        .setGravityCenter(true)
                        .setTitle(getString(R.string.file_read))
                        .addItem(readWay[0])
                        .addItem(readWay[1])
                        .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                            dialog.dismiss();
                            textValue.setText(readWay[position]);
                            // Position 0 is stored as "external_storage" and any other position as
                            // "usb_manager". These are the values initData checks to restore the
                            // label.
                            ACache.get(this).put("read_type", position == 0 ? "external_storage" : "usb_manager");
                        })
                        .build();
            }
            fileSheet.show();
        } else if (v.getId() == R.id.layoutLanguage) {
            if (languageSheet == null) {
                languageSheet = new QMUIBottomSheet.BottomListSheetBuilder(this)
                        .setGravityCenter(true)
                        .setTitle(getString(R.string.language_switch))
                        .addItem(languageArray[0])
                        .addItem(languageArray[1])
                        .addItem(languageArray[2])
                        .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                            dialog.dismiss();
                            textLanguage.setText(languageArray[position]);
                            // The current language comes from the "language" key and defaults to
                            // the Chinese code when that key is empty. A restart happens only if
                            // the choice differs from it.
                            String language = ACache.get(this).getString("language");
                            if (TextUtils.isEmpty(language)) {
                                language = LanguageType.CHINESE.getLanguage();
                            }
                            if (position == 0 && !language.equals(LanguageType.CHINESE.getLanguage())) {
                                LanguageUtil.changeLanguage(this, LanguageType.CHINESE.getLanguage());
                                goMain();
                            } else if (position == 1 && !language.equals(LanguageType.ENGLISH.getLanguage())) {
                                LanguageUtil.changeLanguage(this, LanguageType.ENGLISH.getLanguage());
                                goMain();
                            } else if (position == 2 && !language.equals(Locale.getDefault().getLanguage())) {
                                LanguageUtil.changeLanguage(this, Locale.getDefault().getLanguage());
                                goMain();
                            }
                            // The index is saved whether or not a restart was triggered, so
                            // initData shows the chosen entry next time.
                            ACache.get(this).put("language_index", String.valueOf(position));
                        })
                        .build();
            }
            languageSheet.show();
        }
    }

    private void goMain() {
        // Starts the main screen by an implicit action string. NEW_TASK together with CLEAR_TASK
        // drops the current task, so every screen is rebuilt under the new language.
        Intent intent = new Intent("com.norvorix.singlelead.main");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);//清空原有任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Removes this activity from the app's own activity list before the task is cleared.
        BaseApp.getInstance().removeActivity(this);
        startActivity(intent);
    }

    /**
     * Opens the in-app web page. WebViewActivity reads the "url" and "title" extras set here.
     */
    private void goWebView(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate, so no events are delivered to this activity
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
