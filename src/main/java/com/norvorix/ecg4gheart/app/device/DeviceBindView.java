/*
 * Panel with two buttons for the device page: bind starts a device scan through the hosting
 * MainActivity, and buy opens the shop page in WebViewActivity with the cached user's phone and id
 * in the query.
 */
package com.norvorix.ecg4gheart.app.device;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public class DeviceBindView extends FrameLayout {

    private Context context;
    private UserModel userModel;
    private QMUIRoundButton btnBind,btnBuy;

    public DeviceBindView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_device_bind_buy,this);
        initView();
    }

    private void initView(){
        // Read once when the view is built, so the buy link uses the user cached at that moment.
        userModel = (UserModel) ACache.get(context).getAsObject("user_model");
        btnBind = findViewById(R.id.btnBind);
        btnBuy = findViewById(R.id.btnBuy);
        btnBind.setOnClickListener(v -> {
            // The first-bind flag on the BLE manager is set before openScan is called.
            BLEManager.getInstance().setFirstBind(true);
            // The view must be created with a MainActivity as its context, or this cast throws
            // ClassCastException.
            MainActivity activity = (MainActivity) context;
            activity.openScan();
        });
        btnBuy.setOnClickListener(v -> {
            // The query joins the app key, the user's phone, the user id and from=android with &
            // separators.
            String param = "appKey=YOUR_APP_KEY&" +
                    "userPhone=" + userModel.phone +
                    "&userId=" + userModel.userId +
                    "&from=android";
            String url = "https://mall.example/shop?"+param;
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url",url);
            // WebViewActivity receives the built url and showTitle set to false.
            intent.putExtra("showTitle",false);
            context.startActivity(intent);
        });
    }

}
