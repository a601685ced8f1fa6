/*
 * Hosts the four-page main screen and ties device, USB and network work together. Subscribers on
 * EventBus react to numbered MsgEvent actions posted elsewhere. The presenter runs the network
 * calls and reports back through the View callbacks in this class. A channel-info query is the
 * usual starting point: channelInfoSuccess stores purpose, bindPhone and mac. With actionType 0 it
 * then requests Bluetooth permissions, and with actionType 1 it offers the 24-hour Holter prompt.
 * Later device-status events read those stored fields to decide whether to ask for a phone binding
 * or to send the user-id command. The Holter prompt also needs a status snapshot kept from an
 * earlier realtime event.
 */
package com.norvorix.ecg4gheart.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.account.AppVersionActivity;
import com.norvorix.ecg4gheart.app.account.BindActivity;
import com.norvorix.ecg4gheart.app.health.ScreenServiceActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.monitor.MonitorFragment;
import com.norvorix.ecg4gheart.app.monitor.uhelper.UHelperActivity;
import com.norvorix.ecg4gheart.app.report.ReportFragment;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.ble.QRScannerActivity;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.event.ChargeInfoEvent;
import com.norvorix.ecg4gheart.event.DeviceStateEvent;
import com.norvorix.ecg4gheart.event.DeviceStatusEvent;
import com.norvorix.ecg4gheart.event.HolterModeEvent;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.listener.MyPageChangeListener;
import com.norvorix.ecg4gheart.model.BindInfoModel;
import com.norvorix.ecg4gheart.model.ScreenService;
import com.norvorix.ecg4gheart.model.UpdateInfo;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.oss.OtgFileCopyActivity;
import com.norvorix.ecg4gheart.serivce.BleService;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.AppUtils;
import com.norvorix.ecg4gheart.util.RegexUtil;
import com.norvorix.ecg4gheart.util.TimeUtils;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.norvorix.ecg4gheart.view.MyTabLayout;
import com.clj.fastble.BleManager;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import me.jahnen.libaums.core.UsbMassStorageDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The presenter made in getPresenter calls the overridden View methods below with its results.
 * Public methods such as getChannelInfo, appBindDevice and getTimeByMac let other code start
 * presenter requests through this activity.
 */
public class MainActivity extends MvpBaseActivity<MainContract.Presenter> implements MainContract.View {

    private MyTabLayout tabLayout;
    private ViewPager viewPager;
    private MainPageAdapter mainPageAdapter;
    /**
     * Set when the Holter prompt is shown and left set, so no second prompt appears until
     * setShowPop(false) clears it.
     */
    private volatile boolean showPop = false;
    /**
     * Guards the binding confirmation dialog against duplicates. It is set when the dialog opens
     * and cleared on cancel, on a failed bind callback, or by setShowPop.
     */
    private volatile boolean showDialog = false;
    private QMUIPopup popupDesc;
    /**
     * Last realtime status taken from an action-838 event. showHolterDialog does nothing while
     * this is null and reads mqttConnected and batteryPercent from it.
     */
    private DeviceStateEvent state;
    /**
     * Copied from the channel reply when actionType is 1; while true, showHolterDialog shows
     * nothing.
     */
    private volatile boolean isService = false;
    /**
     * Updated by action-814 events; while true, purpose-1 devices are not sent the user-id
     * command.
     */
    private volatile boolean isCharging = false;
    /**
     * Makes the purpose-1 user-id command go out at most once; setPurpose clears it so the next
     * device can receive it.
     */
    private volatile boolean writeUserId = false;
    /**
     * Stays -1 until a channel reply or setPurpose sets it. Values 1 and 2 select the branches in
     * onMsgEvent, and -1 makes an 837 event re-query the stored device instead.
     */
    private int purpose = -1;
    /**
     * actionType of the last actionType-1 channel reply, reused when showHolterDialog schedules
     * its delayed re-query.
     */
    private int action = -1;
    private String bindPhone = "";
    /**
     * Device address from the last channel reply, used by the bind requests, the Holter request
     * and addOrQueryInfo.
     */
    private String mac = "";
    /**
     * Bluetooth explanation popup, kept apart from popupDesc so the camera and Bluetooth flows
     * each dismiss only their own popup.
     */
    private QMUIPopup popupDesc1;
    private String mMac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; onMsgEvent only receives events posted between
        // the two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    protected MainContract.Presenter getPresenter() {
        return new MainPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarDarkMode(this);
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        tabLayout = findView(R.id.tabLayout);
        viewPager = findView(R.id.viewPager);
        // Only the presence of the "init" extra matters; its value is never read.
        if (getIntent().hasExtra("init")) {
            BaseApp.getInstance().init();
        }
        // Any live BLE link is dropped on entry, so a session here starts disconnected until the
        // scan and openBle path sets a device again.
        if (BLEManager.getInstance().isConnected()) {
            BLEManager.getInstance().disConnected();
        }
        Intent intent = new Intent(this, BleService.class);
        // From Android O the service must be started with startForegroundService, and the platform
        // then requires it to call startForeground shortly afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void initData() {
        // The tab order fixes positions 0 to 3. Other methods cast adapter items 0, 2 and 3 to
        // MonitorFragment, ReportFragment and MineFragment, and the icon listeners switch on the
        // same positions.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.monitor).setIcon(R.drawable.ic_ecg_heart_cyan));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.device).setIcon(R.drawable.ic_device_gray));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.report).setIcon(R.drawable.ic_report_gray));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.mine).setIcon(R.drawable.ic_mine_gray));
        tabLayout.setTabGravity(0);
        mainPageAdapter = new MainPageAdapter(tabLayout.getTabCount(), getSupportFragmentManager());
        viewPager.setAdapter(mainPageAdapter);
        // With four pages, a limit of four keeps every page retained instead of destroying it when
        // it scrolls off-screen.
        viewPager.setOffscreenPageLimit(4);
        getAppVersion();
        mPresenter.saveLastUseLog(Build.MANUFACTURER + " " + Build.MODEL, "Android " + Build.VERSION.RELEASE);

        // Push registration waits two seconds, then resumes the push service and sets the alias to
        // the cached user_id with sequence number 1.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            JPushInterface.resumePush(MainActivity.this);              // 恢复推送服务
            JPushInterface.setAlias(this, 1, ACache.get(this).getAsString("user_id"));
        },2000);

        // getIntExtra falls back to 1 only when the extra exists but is not an int, since hasExtra
        // has already confirmed it is present. Value 1 opens the scanner; any other value opens
        // the shop page.
        if (getIntent().hasExtra("actionType")){
            int i = getIntent().getIntExtra("actionType", 1);
            if (i == 1){
                // The scanner opens after 800 ms instead of straight away while the screen is
                // still being set up.
                new Handler(Looper.getMainLooper()).postDelayed(() -> openScan(),800);
            }else{
                // Expects a cached user_model, whose phone and userId are appended to the shop
                // query string.
                UserModel user = (UserModel) ACache.get(this).getAsObject("user_model");
                String appKey = "appKey=YOUR_MALL_APP_KEY";
                StringBuilder builder = new StringBuilder();
                builder.append(appKey);
                builder.append("&userPhone=").append(user.phone);
                builder.append("&userId=").append(user.userId);
                builder.append("&from=android");
                // An empty or "0" mode_api keeps the production shop host; any other value
                // switches to the test host.
                String modeApi = ACache.get(BaseApp.getInstance()).getString("mode_api");

                String url = "https://newmall.shop.example/shop?";
                if (!TextUtils.isEmpty(modeApi) && !"0".equals(modeApi)){
                    url = "http://testmall.shop.example/shop?";
                }
                Intent intent1 = new Intent(this, WebViewActivity.class);
                intent1.putExtra("url", url+builder.toString());
                // The web page is opened without its title bar.
                intent1.putExtra("showTitle",false);
                startActivity(intent1);
            }
        }
        // The same empty-or-"0" rule applies here: those values turn professional mode off, and
        // anything else turns it on each time this runs.
        String modeProfessional = ACache.get(this).getString("mode_professional");
        if (!TextUtils.isEmpty(modeProfessional) && !"0".equals(modeProfessional)) {
            BLEManager.getInstance().setProfessionalMode(true);
        }else{
            BLEManager.getInstance().setProfessionalMode(false);
        }
    }

    @Override
    protected void initListener() {

        // Keeps the tab strip in step with swipes. Taps go the other way through onTabSelected,
        // which calls setCurrentItem.
        viewPager.addOnPageChangeListener(new MyPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Objects.requireNonNull(tabLayout.getTabAt(position)).select();
                if (position == 3) {
                    QMUIStatusBarHelper.setStatusBarDarkMode(MainActivity.this);
                } else {
                    QMUIStatusBarHelper.setStatusBarDarkMode(MainActivity.this);
                }
            }
        });

        tabLayout.addOnTabSelectedListener(new MyTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(MyTabLayout.Tab tab) {

                // Each position's icon turns cyan when selected and back to gray in
                // onTabUnselected. The positions must match the order tabs were added in initData.
                if (tab.getPosition() == 0) {
                    tab.setIcon(R.drawable.ic_ecg_heart_cyan);
                } else if (tab.getPosition() == 1) {
                    tab.setIcon(R.drawable.ic_device_cyan);
                } else if (tab.getPosition() == 2) {
                    tab.setIcon(R.drawable.ic_report_cyan);
                } else if (tab.getPosition() == 3) {
                    tab.setIcon(R.drawable.ic_mine_cyan);
                }

                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(MyTabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tab.setIcon(R.drawable.ic_ecg_heart_gray);
                } else if (tab.getPosition() == 1) {
                    tab.setIcon(R.drawable.ic_device_gray);
                } else if (tab.getPosition() == 2) {
                    tab.setIcon(R.drawable.ic_report_gray);
                } else if (tab.getPosition() == 3) {
                    tab.setIcon(R.drawable.ic_mine_gray);
                }
            }

            @Override
            public void onTabReselected(MyTabLayout.Tab tab) {

            }
        });
    }
    /**
     * Switching purpose also forgets the previous device's bound phone and mac and allows the
     * user-id command to be sent again.
     */
    public void setPurpose(int purpose){
        this.purpose = purpose;
        bindPhone = "";
        mac = "";
        writeUserId = false;
    }

    /**
     * Asks for the camera before opening the QR scanner. If the permission is not yet granted, a
     * popup explaining the request stays on screen during the system dialog.
     */
    public void openScan() {
        boolean granted = rxPermissions.isGranted(Manifest.permission.CAMERA);
        System.out.println("isGranted == "+granted);
        if (!granted){
            // The popup width is the real screen width minus 100 px; a 1080-px-wide display gives
            // a 980-px popup anchored to R.id.view.
            DisplayMetrics displayMetrics=new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            int width=displayMetrics.widthPixels;

            TextView textView = new TextView(this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText("相机权限使用说明：\n用于扫描设备二维码以及拍照等场景");
            popupDesc = QMUIPopups.popup(this, width - 100)
                    .preferredDirection(1)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 30))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(findView(R.id.view));
        }
        // The request runs in both cases, and the emitted result alone decides between launching
        // the scanner and showing the denial tip.
        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(b -> {
                    if (b){
                        if (popupDesc != null) popupDesc.dismiss();
                        startActivityForResult(new Intent(
                                this, QRScannerActivity.class), REQUEST_MAC);
                    }else {
                        // On denial the explanation popup stays visible for two more seconds
                        // before it is dismissed.
                        showTips("相机权限被拒绝\n请在设置-权限管理中打开",3,1500);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (popupDesc != null) popupDesc.dismiss();
                        },2000);
                    }
                });
    }

    /**
     * These codes let onActivityResult tell a scanner result from a USB file-copy result.
     */
    public static final int REQUEST_MAC = 0x4e;
    public static final int REQUEST_COPY = 0x58;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner result is read whenever data comes back, without checking resultCode.
        if (requestCode==REQUEST_MAC){
            if (data != null){
                String mac = data.getStringExtra("mac");
                if (!TextUtils.isEmpty(mac)){
                    // Only the text before the first space is kept, so "AA:BB:CC:DD:EE:FF x"
                    // becomes "AA:BB:CC:DD:EE:FF". A token that fails RegexUtil.isMac is dropped
                    // silently; the error toast is shown only for an empty value.
                    mac = mac.split(" ")[0];
                    if (RegexUtil.isMac(mac)) {
                        // Action 0 makes channelInfoSuccess go on to openBle for this address.
                        getChannelInfo(mac, 0);
                    }
                }else{
                    ToastUtil.showToast(this, getString(R.string.mac_format_error));
                }
            }
        }

        // After a successful copy, the report page is shown and its inner page 2 is selected.
        if (resultCode == RESULT_OK && requestCode == REQUEST_COPY){
            viewPager.setCurrentItem(2);
            ReportFragment item = (ReportFragment) mainPageAdapter.getItem(2);
            if (item != null){
                item.setCurrentPage(2);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Action 29 asks the page at position 3 to reload user info.
        if (29 == event.getAction()) {
            final MineFragment item = (MineFragment) mainPageAdapter.getItem(3);
            if (item != null) {
                item.refreshUserInfo();
            }
        }
        // Action 856 walks every attached USB mass-storage device. It asks for access where it is
        // missing and opens the copy screen where access is already granted.
        if (856 == event.getAction()) {// 设备
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
            for (UsbMassStorageDevice device : devices) {
                if(!usbManager.hasPermission(device.getUsbDevice())){
                    Intent intentfile = new Intent("com.norvorix.ecg4gheart.USB_PERMISSION");
                    intentfile.setPackage(getPackageName());
                    // From Android S a PendingIntent must state its mutability; FLAG_MUTABLE lets
                    // the system add the permission result to the broadcast, which setPackage
                    // limits to this app.
                    PendingIntent pendingIntentfile = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                            PendingIntent.getBroadcast(this, 0, intentfile, PendingIntent.FLAG_MUTABLE) :
                            PendingIntent.getBroadcast(this, 0, intentfile, PendingIntent.FLAG_UPDATE_CURRENT);

                    usbManager.requestPermission(device.getUsbDevice(), pendingIntentfile );
                } else {
                    // The device is handed to OtgFileCopyActivity through the BaseApp field. With
                    // several permitted devices, each one starts a copy screen and the last one is
                    // left in the shared field.
                    BaseApp.getInstance().storageDevice = device;
                    startActivityForResult(new Intent(this, OtgFileCopyActivity.class),REQUEST_COPY);
                }
            }
        }
        // Action 858 only opens devices that already have permission and never requests access.
        if (858 == event.getAction()){
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            for (UsbMassStorageDevice device : devices) {
                if (usbManager.hasPermission(device.getUsbDevice())) {
                    BaseApp.getInstance().storageDevice = device;
                    startActivityForResult(new Intent(this, OtgFileCopyActivity.class), REQUEST_COPY);
                }
            }
        }

        int action = event.getAction();
        // Action 49 jumps to the report page.
        if (49 == event.getAction()) {
            viewPager.setCurrentItem(2);
        }

        if (838 ==event.getAction()){
            // The snapshot is stored before the bit test below, so showHolterDialog can use it
            // even when no binding prompt follows.
            this.state = (DeviceStateEvent) event.getT();
            System.out.println("实时4g盒子状态 "+state.toString());
            // All three bits must be set: sdCard 6 (bits 2 and 4) with state 1 passes, while
            // sdCard 2 fails.
            if ((state.statusEvent.sdCard & 2) == 2 && (state.statusEvent.sdCard & 4) == 4 && (state.statusEvent.state & 1)==1) {
                // A purpose-2 device with no bound phone gets the personal-binding confirmation,
                // which showDialog limits to one dialog at a time.
                if (purpose == 2){
                    if (TextUtils.isEmpty(bindPhone)){
                        if (!showDialog){
                            showDialog = true;
                            new QMUIDialog.MessageDialogBuilder(this)
                                    .setMessage("您使用的是个人版设备，仅支持1个手机号绑定，绑定后该设备不再允许其它手机号绑定，请确认是否使用当前手机号绑定设备")
                                    .setCanceledOnTouchOutside(false)
                                    .addAction(getString(R.string.cancel), (dialog, index) -> {
                                        // Cancelling undoes the connection: it disconnects,
                                        // forgets mac_bind, posts action 23 and clears showDialog
                                        // so the prompt can appear again.
                                        dialog.dismiss();
                                        showDialog = false;
                                        BLEManager.getInstance().disConnected();
                                        ACache.get(MainActivity.this).remove("mac_bind");
                                        EventBus.getDefault().post(new MsgEvent<>(23));
                                    })
                                    .addAction(getString(R.string.sure), (dialog, index) -> {
                                        dialog.dismiss();
                                        // Binds the stored mac to the cached user id. Passing true
                                        // makes addPhoneDeviceBindCallback follow a success with
                                        // the Holter prompt; showDialog stays set on this path.
                                        mPresenter.addPhoneDeviceBind(mac, ACache.get(MainActivity.this).getString("user_id"),true);
                                    })
                                    .create().show();
                        }
                    }
                }
            }
        }

        if (837 == action){
            // Before any channel reply has arrived, the stored mac_bind is re-queried with action
            // 2 and the event is dropped. Action 2 matches neither branch in channelInfoSuccess,
            // so that reply only refreshes the stored fields or shows the status-0 or
            // bound-elsewhere dialog.
            if (purpose == -1){
                String aString = ACache.get(this).getAsString("mac_bind");
                if (!TextUtils.isEmpty(aString)){
                    mPresenter.getChannelInfoByDevice(aString,2);
                }
                return;
            }
            DeviceStatusEvent deviceStatusEvent = (DeviceStatusEvent) event.getT();
            System.out.println("非实时4g盒子状态 "+deviceStatusEvent.toString() );
            // This is the same three-bit test as for action 838, applied to the non-realtime
            // status.
            if ((deviceStatusEvent.sdCard & 2) == 2 && (deviceStatusEvent.sdCard & 4) == 4 && (deviceStatusEvent.state & 1)==1) {
                if (purpose == 2){
                    if (TextUtils.isEmpty(bindPhone)){
                        if (!showDialog){
                            showDialog = true;
                            new QMUIDialog.MessageDialogBuilder(this)
                                    .setMessage("您使用的是个人版设备，仅支持1个手机号绑定，绑定后该设备不再允许其它手机号绑定，请确认是否使用当前手机号绑定设备")
                                    .setCanceledOnTouchOutside(false)
                                    .addAction(getString(R.string.cancel), (dialog, index) -> {
                                        dialog.dismiss();
                                        showDialog = false;
                                        BLEManager.getInstance().disConnected();
                                        ACache.get(MainActivity.this).remove("mac_bind");
                                        EventBus.getDefault().post(new MsgEvent<>(23));
                                    })
                                    .addAction(getString(R.string.sure), (dialog, index) -> {
                                        dialog.dismiss();
                                        // Passing false means a successful bind from this path
                                        // does not open the Holter prompt.
                                        mPresenter.addPhoneDeviceBind(mac, ACache.get(MainActivity.this).getString("user_id"),false);
                                    })
                                    .create().show();
                        }
                    }
                }
                // A purpose-1 device gets the user-id command once. If a charging report arrives
                // first, the command waits for a later 837 event.
                if (purpose == 1){
                    if (!isCharging){
                        if (!writeUserId) {
                            writeUserId = true;
                            BLEManager.getInstance().setUserIdCommand();
                        }
                    }
                }
            }
        }

        // Action 814 only records the charging flag that the 837 branch checks.
        if (814 == action){
            ChargeInfoEvent infoEvent = (ChargeInfoEvent) event.getT();
            isCharging = infoEvent.isCharging;
        }
    }


    /**
     * Expects a cached user_model, whose id, name and phone are sent with device and app-version
     * details in the update query.
     */
    private void getAppVersion() {
        Map<String, String> map = new HashMap<>();
        UserModel user = (UserModel) ACache.get(this).getAsObject("user_model");
        map.put("name", "AI ECG");
        map.put("platform", "android");
        map.put("userId", user.userId);
        map.put("userName", user.name);
        map.put("phone", user.phone);
        map.put("phoneType", Build.DEVICE);
        map.put("phoneVersion", Build.VERSION.RELEASE);
        map.put("version", AppUtils.getAppVersionName(this));
        map.put("appKey", "YOUR_APP_KEY");
        mPresenter.getAppVersion(map);
    }

    @Override
    public void getAppVersionSuccess(UpdateInfo info) {
        // Only update == 1 opens the update screen; other values do nothing.
        if (info.update == 1) {
            Intent intent = new Intent(this, AppVersionActivity.class);
            intent.putExtra("info", info);
            startActivity(intent);
        }
    }

    /**
     * An empty mac is ignored. The action is passed back in the reply: 0 leads to openBle, 1 to
     * the Holter prompt, and other values only refresh the stored fields.
     */
    public void getChannelInfo(String mac, int action){
        System.out.println("action =="+action);
        if (!TextUtils.isEmpty(mac)){
            mPresenter.getChannelInfoByDevice(mac,action);
        }
    }

    public void appBindDevice(String mac, String phone){
        // Sends the phone with an empty user id and both flags false, unlike the Holter
        // confirmation, which sends a user id with both flags true.
        mPresenter.appBindDevice(mac, phone, "", false, false);
    }

    public void appUnBindDevice(String mac){
        mPresenter.appUnBindDevice(mac, "");
    }

    public void getUserInfo(String userId){
        mPresenter.getUserInfo(userId);
    }

    public void symptomAddShortTime(String mac){
        mPresenter.symptomAddShortTime(mac);
    }

    public void getTimeByMac(String mac){
        mPresenter.getTimeByMac(mac);
    }

    /**
     * Clearing state as well means the next Holter prompt waits for a fresh action-838 event.
     */
    public void setShowPop(boolean show){
        showPop = show;
        showDialog = false;
        state = null;
    }

    @Override
    public void channelInfoSuccess(String mac, int purpose, boolean isService, int status, String bindPhone, int actionType) {
        // Status 0 ends here with a dialog that disconnects every BLE device; no fields are
        // updated.
        if (status == 0){
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("该设备不可用，请联系客服！")
                    .setCanceledOnTouchOutside(false)
                    .addAction(getString(R.string.sure), (dialog, index) -> {
                        BleManager.getInstance().disconnectAllDevice();
                        dialog.dismiss();
                    })
                    .create().show();
            return;
        }
        // These fields are stored before the bound-elsewhere check, so a rejected device still
        // leaves its values here.
        this.purpose = purpose;
        this.bindPhone = bindPhone;
        this.mac = mac;

        String aString = ACache.get(MainActivity.this).getAsString("user_phone");
        // A purpose-2 device bound to a phone other than the cached user_phone is refused:
        // mac_bind is cleared, action 23 is posted and a dialog disconnects all devices.
        if (!TextUtils.isEmpty(bindPhone) && !bindPhone.equals(aString) && purpose == 2) {
            ACache.get(this).remove("mac_bind");
            EventBus.getDefault().post(new MsgEvent<>(23));
            // Shows only the last four characters of the bound phone; a number ending 5678 is
            // shown as 5678.
            String phone = bindPhone.substring(bindPhone.length() - 4);
            String content = "设备已被手机尾号为" + phone + "的用户绑定！";
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(content)
                    .setCanceledOnTouchOutside(false)
                    .addAction(getString(R.string.sure), (dialog, index) -> {
                        BleManager.getInstance().disconnectAllDevice();
                        dialog.dismiss();
                    })
                    .create().show();
            return;
        }
        if (actionType == 0){ // APP端连接蓝牙操作
            openBle(mac);
        }
        // 绑定后去弹出24小时holter开关
        if (actionType == 1){
            // The action and service flag are kept so the delayed retry in showHolterDialog can
            // repeat this query.
            this.action = actionType;
            this.isService = isService;
            // The prompt is offered for purpose 1, or for purpose 2 when the device is bound to
            // the current phone and is not a service device.
            if (purpose == 1 || (purpose == 2 && !TextUtils.isEmpty(bindPhone) && bindPhone.equals(aString) && !isService)){
                showHolterDialog();
            }
        }
    }

    @Override
    public void appBindDeviceSuccess(String mac) {
        ToastUtil.showToast("已成功开启监护");
        // The Holter time is queried three seconds after the success toast.
        new Handler(Looper.getMainLooper()).postDelayed(() -> getTimeByMac(mac),3000);
    }

    @Override
    public void channelInfoError() {
        Toast.makeText(this, "记录仪渠道信息查询错误！", Toast.LENGTH_LONG).show();
    }

    @Override
    public void userInfoSuccess(UserModel model) {
        MonitorFragment item = (MonitorFragment) mainPageAdapter.getItem(0);
        if (item != null){
            item.setTitle(model.name);
        }
    }

    @Override
    public void bindListData(BindInfoModel base) {
        // A password value of 0 opens the set-password screen after two seconds, using the cached
        // user_model phone.
        if (base.password == 0) {
            UserModel user = (UserModel) ACache.get(this).getAsObject("user_model");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(this, BindActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("title", getString(R.string.set_pwd));
                intent.putExtra("phone", user.phone);
                startActivity(intent);
            }, 2000);
        }
    }

    /**
     * Does nothing until a channel reply has set mac; otherwise it registers the device and checks
     * for a screening service.
     */
    public void addOrQueryInfo(){
        if (TextUtils.isEmpty(mac)){
            return;
        }
        mPresenter.addChannelEquipment(this, mac);
        mPresenter.queryScreeningService(mac);
    }

    /**
     * Shown only when there is no service flag, a realtime snapshot exists, MQTT is connected and
     * no prompt is open. If MQTT is down or a prompt is already showing, it re-queries after ten
     * seconds while BLE is connected and otherwise drops the snapshot.
     */
    private synchronized void showHolterDialog() {
        System.out.println("showPop == "+showPop);
        if (!isService && state != null) {
            if (state.mqttConnected == 1 && !showPop){
                String content_;
                // Battery below 90 selects the low-charge wording; for example 85 warns and 90
                // does not.
                if (state.batteryPercent < 90) {
                    content_ = "设备电量不足24小时，是否开启24小时Holter？";
                } else {
                    content_ = "是否开启24小时Holter？";
                }
                if (!BLEManager.getInstance().isConnected()) {
                    // Returning before showPop is set leaves a later call free to show the prompt
                    // once BLE reconnects.
                    return;
                }
                showPop = true;
                new QMUIDialog.MessageDialogBuilder(this)
                        .setMessage(content_)
                        .setCanceledOnTouchOutside(false)
                        .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                        .addAction(getString(R.string.sure), (dialog, index) -> {
                            dialog.dismiss();
                            String userId = (String) ACache.get(BaseApp.getInstance()).getString("user_id");
                            // A disconnected link only adds a toast; the bind request is sent
                            // either way.
                            if (!BLEManager.getInstance().isConnected()) {
                                ToastUtil.showToast("设备已断开连接！");
                            }
                            mPresenter.appBindDevice(mac, null, userId, true, true);
                        })
                        .create().show();
            }else{
                if (BLEManager.getInstance().isConnected()){
                    // The retry reuses the stored mac and action; with action 1 the reply returns
                    // to this method through channelInfoSuccess.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> getChannelInfo(mac,action),10000);
                }else{
                    // Without BLE the snapshot is dropped, so later calls do nothing until a new
                    // 838 event arrives.
                    state = null;
                }
            }
        }
    }

    @Override
    public void symptomAddShortTime(int timerStatus) {
        // A timerStatus of 0 opens the helper screen; any other value shows the
        // once-per-five-minutes toast.
        if (timerStatus==0){
            Intent intent = new Intent(this, UHelperActivity.class);
            startActivity(intent);
        }else {
            Toast.makeText(this,"5分钟之内只能使用一次！",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void addPhoneDeviceBindCallback(boolean isSuccess, String mac, boolean isHttpQuery) {
        // A successful bind sends the user-id command at once. Only the realtime path, which
        // passes true, goes on to the Holter prompt.
        if (isSuccess){
            ToastUtil.showToast(getString(R.string.bind_success));
            BLEManager.getInstance().setUserIdCommand();
            if (isHttpQuery){
                showHolterDialog();
            }
        }else{
            // A failed bind reopens the binding prompt and undoes the connection in the same way
            // as the cancel action.
            showDialog = false;
            ToastUtil.showToast("绑定失败！");
            BLEManager.getInstance().disConnected();
            ACache.get(MainActivity.this).remove("mac_bind");
            EventBus.getDefault().post(new MsgEvent<>(23));
        }
    }

    @Override
    public void getTimeByMacSuccess(String userId, String startTime, String endTime) {
        // An empty start time posts action 17 with mode 0 and a zero duration.
        if (TextUtils.isEmpty(startTime)){
            HolterModeEvent event = new HolterModeEvent();
            event.mode = 0;
            event.hours = 0;
            event.minutes = 0;
            event.seconds = 0;
            EventBus.getDefault().post(new MsgEvent<>(17,event));
        }else{
            try {
                Date date = TimeUtils.format1.parse(startTime);
                Date date1 = TimeUtils.format1.parse(endTime);
                // The duration is split into parts: 9,045,000 ms gives hour 2 with 1,845,000 left,
                // min 30 with 45,000 left, and s 45.
                long l = date1.getTime() - date.getTime();

                int hour = (int) (l / (60 * 60 * 1000));
                int min = (int) ((l - hour * 60 * 60 * 1000) / (60 * 1000));
                int s = (int) ((l - hour * 60 * 60 * 1000 - min * 60 * 1000) / 1000);
                System.out.println(hour + "时" + min + "分 " + s + "秒 ");

                HolterModeEvent event = new HolterModeEvent();
                event.mode = 13;
                event.hours = hour;
                event.minutes = min;
                // A zero seconds value is sent as 1.
                event.seconds = s==0?1:s;
                event.box = false;
                EventBus.getDefault().post(new MsgEvent<>(17,event));

                // On this path the monitor page title is set to the returned userId.
                MonitorFragment item = (MonitorFragment) mainPageAdapter.getItem(0);
                if (item != null){
                    item.setTitle(userId);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of finishing this activity, so it stays in the task.
        keepHome();
    }

    private void keepHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void openBle(String mac) {
        // Whether the explanation popup appears depends only on fine location; the requested set
        // below varies by version.
        boolean granted = rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        System.out.println("isGranted == "+granted);
        if (!granted){
            DisplayMetrics displayMetrics=new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            int width=displayMetrics.widthPixels;

            TextView textView = new TextView(this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText("蓝牙权限使用说明：\n 用于扫描附近的蓝牙设备进行连接和交互，是程序与设备的正常通讯逻辑，如果拒绝相关权限则程序蓝牙功能不可用！");
            popupDesc1 = QMUIPopups.popup(this, width - 100)
                    .preferredDirection(1)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 30))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(findView(R.id.view));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S the Bluetooth scan, connect and advertise permissions are requested
            // together with fine location.
            rxPermissions.request(Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(b -> {
                        if (popupDesc1 != null) popupDesc1.dismiss();
                        if (b){
                            // Once all permissions are granted, the address is saved as mac_bind
                            // and action 23 is posted carrying the mac. The pre-S branch posts
                            // action 23 without it.
                            ACache.get(this).put("mac_bind",mac);
                            EventBus.getDefault().post(new MsgEvent<>(23,mac));
                        }
                    });
        }else{
            // Before Android S only the legacy Bluetooth permission and fine location are
            // requested.
            rxPermissions.request(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(b -> {
                        if (popupDesc1 != null) popupDesc1.dismiss();
                        if (b){
                            ACache.get(this).put("mac_bind",mac);
                            EventBus.getDefault().post(new MsgEvent<>(23));
                        }
                    });
        }
    }

    @Override
    public void showDialog(ScreenService service) {
        new QMUIDialog.MessageDialogBuilder(this)
                .setTitle(getResources().getString(R.string.screen_service))
                .setMessage("您正在参加"+service.name+"，是否确认激活该服务？")
                .addAction(0,"暂不激活", QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> dialog.dismiss())
                .addAction(0,"确认激活", QMUIDialogAction.ACTION_PROP_POSITIVE, (dialog, index) -> {
                    dialog.dismiss();
                    // Confirming sends the service id, classification id and name.
                    // activateServiceSuccess then opens the service screen with that name as its
                    // title.
                    mPresenter.activateService(service.id,service.classificationId,service.name);
                })
                .create().show();
    }

    @Override
    public void queryScreeningService1000(int classificationId) {
        // Opens the screening service screen with only the classification id and no title extra.
        Intent intent = new Intent(this, ScreenServiceActivity.class);
        intent.putExtra("classificationId",classificationId);
        startActivity(intent);
    }

    @Override
    public void activateServiceSuccess(String name, int classificationId) {
        Intent intent = new Intent(this, ScreenServiceActivity.class);
        intent.putExtra("title",name);
        intent.putExtra("classificationId",classificationId);
        startActivity(intent);
    }
}
