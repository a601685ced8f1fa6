/*
 * Sets up the WiFi connection of a charging base over BLE and shows the base's version and the
 * network it currently uses. On open, it requests the base's info and, half a second later, its
 * saved WiFi details. Replies arrive as MsgEvents on the main thread. Connecting is a three-step
 * chain driven by those replies: send the SSID, send the password when the SSID is acknowledged,
 * then send the connect command when the password is acknowledged. A final status byte decides the
 * tip shown. The activity stays registered with EventBus from onCreate to onDestroy so it receives
 * every step.
 */
package com.norvorix.ecg4gheart.app.device;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.event.VersionInfoEvent;
import com.norvorix.ecg4gheart.event.WifiMessageEvent;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//配置WiFi充电底座
public class WifiConfigActivity extends BaseActivity {

    private QMUITopBar topBar;
    private ImageView iconWifi, imageLine;
    private EditText editName, editPwd;
    private AnimationDrawable animationDrawable;
    private QMUIRoundButton btnConnect;
    private TextView textVersion, textWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle("配置WiFi充电底座");
        iconWifi = findView(R.id.iconWifi);
        editName = findView(R.id.editName);
        btnConnect = findView(R.id.btnConnect);
        editPwd = findView(R.id.editPwd);
        textVersion = findView(R.id.textVersion);
        textWifi = findView(R.id.textWifi);
        imageLine = findView(R.id.imageLine);
    }

    @Override
    protected void initData() {
        //获取充电底座基本信息
        BLEManager.getInstance().getBaseStateInfo((byte) 0x03);
        // The second request is delayed 500 ms rather than sent right after the first one.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    //获取充电底座已配置的WiFi信息
                    BLEManager.getInstance().getSsidPwdInfo();
                }
                , 500);

        imageLine.setImageResource(R.drawable.amin_device_network);
        // onResume starts this drawable and onStop stops it, so both need initData to have
        // assigned it first.
        animationDrawable = (AnimationDrawable) imageLine.getDrawable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        animationDrawable.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        animationDrawable.start();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        iconWifi.setOnClickListener(this);
        btnConnect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iconWifi) {
            startActivityForResult(new Intent(this, WifiSelectActivity.class), 100);
        }

        if (v.getId() == R.id.btnConnect) {
            String WIFI_name = editName.getText().toString();
            String WIFI_pwd = editPwd.getText().toString();
            // Both fields must be non-empty. An open network with no password cannot be sent from
            // this screen.
            if (TextUtils.isEmpty(WIFI_name) || TextUtils.isEmpty(WIFI_pwd)) {
                Toast.makeText(this,getString(R.string.wifi_name_pwd_not_null),Toast.LENGTH_SHORT).show();
                return;
            }
            showLoading();
            // Only the SSID goes out here. The password is sent later, when action 860 reports
            // that the SSID was accepted.
            BLEManager.getInstance().sendWifiSSID(WIFI_name);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msgEvent) {
        //获取充电底座基本信息
        if (815 == msgEvent.getAction()) {
            VersionInfoEvent infoEvent = (VersionInfoEvent) msgEvent.getT();
            textVersion.setText("底座版本号：" + infoEvent.version);
        }

        //获取充电底座已配置的WiFi信息
        if (821 == msgEvent.getAction()) {
            WifiMessageEvent wifiMessageEvent = (WifiMessageEvent) msgEvent.getT();
            textWifi.setText("当前配置的WiFi：" + wifiMessageEvent.name);
        }

        //设置WiFi名称成功
        if (860 == msgEvent.getAction()) {
            //发送WiFi密码
            String WIFI_pwd = editPwd.getText().toString();
            // The password is read again from the field at this moment, so an edit made while the
            // SSID was in flight is what gets sent.
            BLEManager.getInstance().sendWifiPwd(WIFI_pwd);
        }

        //设置WiFi密码成功
        if (861 == msgEvent.getAction()) {
            //发送WiFi连接指令
            BLEManager.getInstance().setWifiConnect();
        }

        //WIFI连接中回复
        if (862 == msgEvent.getAction()) {
            hideLoading();
            // The payload is boxed as an Integer and masked to its low byte, so 0xA0 matches even
            // if the value arrived sign-extended from a byte.
            int wifiState = (int) msgEvent.getT();
            wifiState = wifiState & 0xFF;
            if (wifiState == 0xA0) {
                showTips("配置成功", 4, 800);
                //界面退出
                new Handler(Looper.getMainLooper()).postDelayed(this::finish,1000);
            } else if (wifiState == 0xA1) {
                showTips("配置失败", 3, 800);
            } else if (wifiState == 0xA5) {
                showTips("SSID设置出错", 3, 800);
            } else if (wifiState == 0xA6) {
                showTips("密码设置出错", 3, 800);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the WifiSelectActivity launch above. The returned "ssid" extra
        // fills the name field, and the password is still typed by hand.
        if (resultCode == RESULT_OK && requestCode == 100) {
            String ssid = data.getStringExtra("ssid");
            editName.setText(ssid);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_config;
    }
}
