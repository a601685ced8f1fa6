/*
 * Drives the device screen for a bound ECG recorder: it shows a bind view when no device MAC is
 * cached, otherwise a wearing view, and swaps in a charging view while the device reports it is on
 * its base. State arrives as EventBus MsgEvent actions handled on the main thread, while a
 * single-thread scheduler polls the device over BLEManager every few seconds. The volatile flags
 * are shared between those two threads; each event that answers a query sets its flag so polling
 * for that item stops, and a disconnect clears them all. Bluetooth and location banners are
 * refreshed on resume and by on/off events.
 */
package com.norvorix.ecg4gheart.app.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.common.BaseFragment;
import com.norvorix.ecg4gheart.event.ChargeInfoEvent;
import com.norvorix.ecg4gheart.event.DeviceInfoEvent;
import com.norvorix.ecg4gheart.event.DeviceStateEvent;
import com.norvorix.ecg4gheart.event.DeviceStatusEvent;
import com.norvorix.ecg4gheart.event.ErrorInfoEvent;
import com.norvorix.ecg4gheart.event.HrBatteryEvent;
import com.norvorix.ecg4gheart.event.LeadInfoEvent;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.event.StorageInfoEvent;
import com.norvorix.ecg4gheart.event.UploadInfoEvent;
import com.norvorix.ecg4gheart.event.VersionInfoEvent;
import com.norvorix.ecg4gheart.event.WifiStateEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.VersionInfo;
import com.norvorix.ecg4gheart.util.ACache;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备连接界面
 */
public class DeviceFragment extends BaseFragment {

    /**
     * Set once when the battery first drops below 10 and never cleared in this class, so the
     * low-power dialog appears at most once per fragment instance.
     */
    private boolean lowPower = false;           //低电量提醒是否已触发
    /**
     * Written on the main thread by actions 814 and 4 and read by the polling thread, which sends
     * base queries only while it is true.
     */
    private volatile boolean isCharging = false;         //是否在充电
    /**
     * Starts true so the upload-status query runs until an action 819 reports a count of zero; a
     * disconnect sets it back to true.
     */
    private volatile boolean hasFile = true;             //是否还有文件待上传
    /**
     * Set by action 812; while false, each poll resends base query 0x06.
     */
    private volatile boolean infoStorage = false;        //是否获取到了底座内存数据
    /**
     * Set by action 820; while false, each poll resends base query 0x09; Wi-Fi setup from the menu
     * also needs it.
     */
    private volatile boolean infoConnect = false;        //是否获取到了底座连接信息
    private volatile boolean infoDevice = false;         //是否获取到了设备名称等信息
    private boolean connectState = false;       //设备是否连接的标识
    private boolean deviceStatus = false;       //是否收到了状态信息
    private boolean onPause = false;            //Fragment 是否处于onPause状态
    private volatile boolean deviceVersion = false;      //是否已经获取到了版本信息
    /**
     * Single-thread pool, so poll runs never overlap.
     */
    private ScheduledExecutorService executorService = null;

    private ImageView imageMore;
    private FrameLayout container;
    private TextView textTips;
    private LinearLayout layoutBluetooth;
    private LinearLayout layoutLocation;

    private BluetoothAdapter bluetoothAdapter;
    private LocationManager locationManager;
    /**
     * Set by action 2 and cleared by action 4; when set it is used before BLEManager's device to
     * pick the model by name.
     */
    private volatile BleDevice bleDevice;        //要连接的蓝牙设备实体

    /**
     * Empty means no device is bound, which selects the bind view.
     */
    private String mac = "";
    /**
     * Built on first menu tap and reused afterwards.
     */
    private QMUIPopup morePopup;

    private DeviceWearingView wearingView;
    private DeviceChargingView chargingView;
    private DeviceBindView bindView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so events reach this fragment across pause and
        // resume.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        imageMore = (ImageView) findView(R.id.imageMore);
        container = (FrameLayout) findView(R.id.container);
        textTips = (TextView) findView(R.id.textTips);
        layoutBluetooth = (LinearLayout) findView(R.id.layoutBluetooth);
        layoutLocation = (LinearLayout) findView(R.id.layoutLocation);
    }

    @Override
    protected void initData() {
        // The three views are built once and only swapped in and out of the container, so each
        // keeps its state between swaps.
        wearingView = new DeviceWearingView(requireActivity());
        chargingView = new DeviceChargingView(requireActivity());
        bindView = new DeviceBindView(requireActivity());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // Uses container and imageMore, so it needs the views found in initView.
        refreshBindDevice();
        // Polling starts here and runs until onDestroy shuts the executor down.
        initExecutorService();
    }

    /**
     * 检查位置信息授权状态
     */
    private void checkLocationPermission(){
        //位置信息服务是否开启（GPS或无线定位两个开关，打开任意一个就算开启成功）
        if(!locationManager.isLocationEnabled()) {
            // The banner shows whenever location services are off, whatever the permission state.
            layoutLocation.setVisibility(View.VISIBLE);
        } else {
            layoutLocation.setVisibility(View.GONE);
        }
        //监听位置信息开关状态
        if(ActivityCompat.checkSelfPermission(requireActivity(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission no listener is registered, so provider changes show
            // up only on the next onResume.
            return ;
        }
        if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // Zero interval and distance; the listener ignores fixes and only reacts to the
            // provider being switched on or off; onPause removes it.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        }
    }
    /**
     * 检查蓝牙授权状态
     */
    private void checkBluetoothPermission(){
        boolean enabled = bluetoothAdapter.isEnabled();
        System.out.println("a=="+enabled);
        if(enabled) {
            // The banner is hidden while Bluetooth is on and shown, as the enable button, while it
            // is off.
            layoutBluetooth.setVisibility(View.GONE);
        } else {
            layoutBluetooth.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initListener() {
        imageMore.setOnClickListener(v -> {
            showMoreItems();
        });

        layoutBluetooth.setOnClickListener(v -> {
            // From Android 12, enabling Bluetooth needs the BLUETOOTH_CONNECT runtime permission;
            // if it is denied, the tap does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                rxPermissions.request(Manifest.permission.BLUETOOTH_CONNECT).subscribe(granted -> {
                    if(granted) {
                        BleManager.getInstance().enableBluetooth();
                    }
                });
            } else {
                BleManager.getInstance().enableBluetooth();
            }
        });

        layoutLocation.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);//跳转到位置信息设置页面
            // On return, onResume rechecks location and updates the banner.
            startActivity(intent);
        });
    }

    public void refreshBindDevice() {
        // Same cache key that unBindDevice removes.
        mac = ACache.get(requireActivity()).getString("mac_bind");
        // The container holds one child at a time, so the old view is removed before the new one
        // is added.
        container.removeAllViews();
        if (TextUtils.isEmpty(mac)) {
            container.addView(bindView);
            imageMore.setVisibility(View.INVISIBLE);
        } else {
            container.addView(wearingView);
            imageMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 定时执行部分命令
     */
    private void initExecutorService() {
        if (executorService != null) {
            // Stops any earlier scheduler so only one polling loop runs.
            executorService.shutdown();
        }
        executorService = Executors.newScheduledThreadPool(1);
        // First run 2 seconds after start; each later run begins 6 seconds after the previous one
        // ends.
        executorService.scheduleWithFixedDelay(commandRunnable, 2, 6, TimeUnit.SECONDS);
    }

    /**
     * Runs on the scheduler thread; the version and state/status requests are posted to the main
     * looper with 500 ms and 200 ms delays, so one cycle sends them at different times.
     */
    private final Runnable commandRunnable = () -> {
        // Nothing is sent until a device exists and BLEManager has finished initialising; a
        // Bluetooth-off event sets that back to false.
        if (BLEManager.getInstance().getBleDevice() == null) return;
        if(!BLEManager.getInstance().isInitFinish()) {
            return;
        }

        if(!infoDevice) {
            // Repeats every cycle until action 809 sets infoDevice.
            BLEManager.getInstance().getDeviceInfo();
        }

        if(!deviceVersion) {
            // Repeats until action 815 sets deviceVersion.
            new Handler(Looper.getMainLooper()).postDelayed(() -> BLEManager.getInstance().getDeviceVersion(), 500);
        }

        BleDevice device = bleDevice != null ? bleDevice : BLEManager.getInstance().getBleDevice();
        // Case-insensitive name match: a device named "benecare B" is asked for its state, any
        // other device for its status.
        if(device != null && "benecare B".equalsIgnoreCase(device.getName())){
            new Handler(Looper.getMainLooper()).postDelayed(() -> BLEManager.getInstance().getDeviceState(),200);
        }else if (device != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> BLEManager.getInstance().getDeviceStatus(),200);
        }

        if(!isCharging) {
            // The remaining queries are for the charging base, so they are skipped while the
            // device is off it.
            return;
        }

        if(!infoStorage) {
            BLEManager.getInstance().getBaseStateInfo((byte) 0x06);
        }

        if(!infoConnect) {
            BLEManager.getInstance().getBaseStateInfo((byte) 0x09);
        }
        if(hasFile) {
            // Repeats while the last upload report had files left.
            BLEManager.getInstance().getBaseStateInfo((byte) 0x00);
        }
        if (chargingView.isBottomNormalState()) {
            // Sent on every cycle while the charging view reports its normal bottom state.
            BLEManager.getInstance().getBaseStateInfo((byte) 0x08);
        }
    };

    private LocationListener listener = new LocationListener(){
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            System.out.println("====位置信息已关闭====");
            // Posts action 48, which this fragment handles on the main thread by showing the
            // location banner; action 47 hides it.
            EventBus.getDefault().post(new MsgEvent<>(48));
        }

        @Override
        public void onProviderEnabled(String provider) {
            System.out.println("====位置信息已开启====");
            EventBus.getDefault().post(new MsgEvent<>(47));
        }
    };

    /**
     * MAIN thread mode delivers events on the UI thread, so view calls here run there even when
     * the poster is a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if(23 == event.getAction()) {
            // Posted by unBindDevice after the cached MAC is removed, so the bind view returns.
            refreshBindDevice();
        } else if(809 == event.getAction()) {
            infoDevice = true;
            DeviceInfoEvent info = (DeviceInfoEvent) event.getT();
            System.out.println(info.name);
            wearingView.setDeviceName(info.name);
        } else if (811 == event.getAction()) {
            if (!BLEManager.getInstance().isConnected()) return;
            // Battery reports are ignored while charging, so the wearing view and the low-power
            // check only see off-base readings; a reading of 9 shows the dialog once, 10 does not.
            if (isCharging) return;
            HrBatteryEvent batteryEvent = (HrBatteryEvent) event.getT();
            wearingView.setBatteryInfo(batteryEvent.battery);
            if(!lowPower && batteryEvent.battery < 10) {
                lowPower = true;
                showLowPowerRemind();
            }
        } else if (814 == event.getAction()) {
            ChargeInfoEvent chargeInfo = (ChargeInfoEvent) event.getT();
            System.out.println("DeviceFragment charging status"+ chargeInfo.toString());
            if (!BLEManager.getInstance().isConnected()) return;
            // The view is swapped only when the charging state changes, so repeated reports of the
            // same state leave the container alone.
            if(isCharging != chargeInfo.isCharging) {
                isCharging = chargeInfo.isCharging;
                container.removeAllViews();
                if(isCharging) {
                    container.addView(chargingView);
                    System.out.println("charging......");
                } else {
                    container.addView(wearingView);
                }
            }
        } else if (817 == event.getAction()) {
            LeadInfoEvent lead = (LeadInfoEvent) event.getT();
            if (!BLEManager.getInstance().isConnected()) return;
            wearingView.setLeadState(lead);
            connectState = true;
            wearingView.connected();
        }else if (2 == event.getAction()) {
            bleDevice = (BleDevice) event.getT();
            connectState = true;
            wearingView.connected();

        } else if (4 == event.getAction()) {//断开连接
            // Clears every per-connection flag so the next connection queries all items again.
            isCharging = false;
            infoDevice = false;
            hasFile = true;
            infoConnect = false;
            infoStorage = false;
            connectState = false;
            deviceVersion = false;
            wearingView.disconnected();
            bleDevice = null;
            chargingView.disconnected();
            // Puts back the bind or wearing view, which also replaces the charging view.
            refreshBindDevice();
        } else if (812 == event.getAction()) {//底座内存信息
            infoStorage = true;
            StorageInfoEvent storageInfoEvent = (StorageInfoEvent) event.getT();
            // The all != 0 check keeps a zero-capacity report from matching; for example all 1024
            // and left 1024 shows the base error layout.
            if(storageInfoEvent.all != 0 && storageInfoEvent.all == storageInfoEvent.left) {
                //如果底座内存完全未使用，即100%，可以视为底座故障，显示底座异常提示
                chargingView.showErrorLayout();
            }
        } else if (820 == event.getAction()) {//底座故障信息
            infoConnect = true;
            ErrorInfoEvent errorInfo =  (ErrorInfoEvent) event.getT();
            chargingView.showStateInfo(errorInfo);
        } else if (819 == event.getAction()) {//在传输状态信息
            UploadInfoEvent uploadInfo = (UploadInfoEvent) event.getT();
            // A count of 0 stops the 0x00 query on the next poll.
            hasFile = uploadInfo.count > 0;
            chargingView.showFileInfo(uploadInfo);
        } else if (818 == event.getAction()) {//wifi连接状态
            WifiStateEvent wifiState = (WifiStateEvent) event.getT();
            chargingView.showWifiState(wifiState);
        }
        else if (815 == event.getAction()) {//版本信息
            deviceVersion = true;
            VersionInfoEvent versionInfoEvent = (VersionInfoEvent) event.getT();
            // The split is only logged; the full version string goes to the update check.
            String[] version = versionInfoEvent.version.split("_");
            System.out.println("盒子版本号："+Arrays.toString(version));
            wearingView.setVersionLayout( 0);
            checkNewVersion(versionInfoEvent.version);
        } else if (821 == event.getAction()) {
            //不做处理
        }else if (46 == event.getAction()) {//蓝牙关闭
            // Drops the link, clears BLE data and marks init unfinished, so polling returns early
            // until setup runs again.
            BLEManager.getInstance().disConnectedPassive();
            BLEManager.getInstance().clearData();
            BLEManager.getInstance().setInitFinish(false);
            layoutBluetooth.setVisibility(View.VISIBLE);
        } else if (45 == event.getAction()) {//蓝牙开启
            layoutBluetooth.setVisibility(View.GONE);
        } else if (47 == event.getAction()) {//位置信息开启
            layoutLocation.setVisibility(View.GONE);
        } else if (48 == event.getAction()) {//位置信息关闭
            layoutLocation.setVisibility(View.VISIBLE);
        } else if (5 == event.getAction()) {//开始搜索设备
            wearingView.setState(getString(R.string.scaning));
        } else if (6 == event.getAction()) {//结束搜索设备
            // Waits 3 seconds after the scan ends and shows "disconnected" only if no connection
            // was made in the meantime.
            wearingView.postDelayed(() -> {
                if (!BLEManager.getInstance().isConnected()) {
                    wearingView.setState(getString(R.string.disconnected));
                }
            }, 3000);
        }else if(837 == event.getAction()){
            DeviceStatusEvent deviceStatus = (DeviceStatusEvent) event.getT();
            wearingView.setDeviceStatus(deviceStatus);
        } else if(838 == event.getAction()){
            // Only the action 838 branch sets this flag; action 837 updates the same view without
            // it.
            deviceStatus = true;
            DeviceStateEvent deviceState = (DeviceStateEvent) event.getT();
            wearingView.setDeviceStatus(deviceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both banners are rechecked because the user may have changed settings while the fragment
        // was hidden.
        onPause = false;
        checkLocationPermission();
        checkBluetoothPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPause = true;
        if (locationManager != null) {
            // Location updates stop while paused; checkLocationPermission registers them again on
            // resume.
            locationManager.removeUpdates(listener);
        }
    }

    private void showLowPowerRemind() {
        new QMUIDialog.MessageDialogBuilder(requireActivity())
                .setTitle(getResources().getString(R.string.battery_low))
                .setMessage(getString(R.string.battery_low_tip_content))
                .addAction(getString(R.string.sure), (dialog, index) -> dialog.dismiss())
                .create().show();
    }

    private void showMoreItems() {
        if(morePopup == null) {
            //设备更多列表
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.unbind_device));
            items.add(getString(R.string.configure_wifi_charging_base));
            items.add(getString(R.string.heart_rate_alarm_setting));
            // Item order fixes the indexes the click handler tests: 0 unbind, 1 base Wi-Fi, 2
            // heart-rate alarm.
            ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.simple_list_item1, items);
            AdapterView.OnItemClickListener onItemClickListener = (adapterView, view, i, l) -> {
                // The popup is dismissed before any action, so it is gone even when a toast is
                // shown instead.
                if (morePopup != null) {
                    morePopup.dismiss();
                }
                if(i == 0) {
                    unBindDevice();
                }
                if(i == 1) {
                    if (!BLEManager.getInstance().isConnected()) {
                        showTips(getString(R.string.device_not_connected), 3, 1000);
                        return;
                    }
                    // Base Wi-Fi setup opens only while charging and after the base's connection
                    // info (action 820) has arrived.
                    if(isCharging && infoConnect) {
                        startActivity(new Intent(requireActivity(), WifiConfigActivity.class));
                    } else {
                        showTips(getString(R.string.base_status_acquisition_failed), 3, 1000);
                    }
                }
                if(i == 2) {
                    startActivity(new Intent(requireActivity(), HrHighRemindActivity.class));
                }
            };
            // Popup is 160 dp wide and 220 dp high, sized in pixels for the current screen
            // density.
            morePopup = QMUIPopups.listPopup(
                            requireContext(),
                            QMUIDisplayHelper.dp2px(requireContext(), 160),
                            QMUIDisplayHelper.dp2px(requireContext(), 220),
                            adapter,
                            onItemClickListener)
                    .animStyle(3)
                    .preferredDirection(0)
                    .arrow(false)
                    .radius(4)
                    .dismissIfOutsideTouch(true)
                    .shadow(true)
                    .dimAmount(0.4f)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(requireContext(), 5))
                    .offsetYIfTop(QMUIDisplayHelper.dp2px(requireContext(), 5))
                    .skinManager(QMUISkinManager.defaultInstance(requireContext()))
                    .onDismiss(() -> {
                    });
        }
        // Anchored to the more icon each time it is shown.
        morePopup.show(findView(R.id.imageMore));
    }

    protected void showWifiConfigDialog(String ssid){
        String tips = "当前底座配置的WiFi名称为"+ssid+" ，您确定要重新配置底座WiFi吗？";
        SpannableString spannableString = new SpannableString(tips);
        // The prefix before the SSID is 14 characters, so the cyan span covers exactly the SSID;
        // for "Home" it runs from 14 to 18.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cyan)), 14, ssid.length()+14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        new QMUIDialog.MessageDialogBuilder(requireActivity())
                .setMessage(spannableString)
                .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                .addAction(getString(R.string.reconfigure), (dialog, index) -> {
                    dialog.dismiss();
                    startActivity(new Intent(requireActivity(), WifiConfigActivity.class));
                })
                .create().show();
    }

    /**
     * Asks for confirmation before removing the binding.
     */
    private void unBindDevice() {
        new QMUIDialog.MessageDialogBuilder(requireActivity())
                .setTitle(getString(R.string.unbind_device))
                .setMessage(getString(R.string.sure_unbind_device))
                .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                .addAction(getString(R.string.sure), (dialog, index) -> {
                    dialog.dismiss();
                    if(BLEManager.getInstance().isConnected()) {
                        // Disconnects only if currently connected; the cached MAC is removed
                        // either way.
                        BLEManager.getInstance().disConnected();
                    }
                    ACache.get(requireActivity()).remove("mac_bind");
                    // Action 23 arrives 500 ms later and makes refreshBindDevice show the bind
                    // view.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> EventBus.getDefault().post(new MsgEvent<>(23)), 500);
                }).create().show();
    }

    private void checkNewVersion(String version) {
        BleDevice device = bleDevice != null ? bleDevice : BLEManager.getInstance().getBleDevice();
        if (device == null) return;
        // Maps the device name to one of two firmware types sent with the reported version.
        String deviceType = "benecare B".equalsIgnoreCase(device.getName()) ? "BENECARE_B" : "BENECARE_U";
        ApiRequest.firmwareUpdate(requireActivity(), deviceType, version, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult data) {
                super.onNext(data);
                // Only a result code of exactly "200" is read; any other response leaves the
                // update badge unchanged.
                if("200".equals(data.resultCode)) {
                    try {
                        // resultData is turned to JSON with Gson and read into a JSONObject, whose
                        // text is then parsed into VersionInfo.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(data.resultData));
                        VersionInfo versionInfo = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<VersionInfo>(){}.getType());
                        wearingView.setHasNewVersion(versionInfo.upGradation);
                    } catch (JSONException e) {
                        // A parse failure is only logged, and the badge is not updated.
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (executorService != null) {
            // Stops the scheduler so commandRunnable no longer runs after the fragment is
            // destroyed.
            executorService.shutdown();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device;
    }

}
