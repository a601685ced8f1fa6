/*
 * Status panel for the device's charging mode with a state cell, a file upload cell and an error
 * area. Callers push events into showStateInfo, showWifiState and showFileInfo, and disconnected
 * resets the state and file cells to "NA". showStateInfo and showWifiState both write the same
 * state cell, so whichever ran last is what shows. normalState records whether the last error
 * event carried no error flag.
 */
package com.norvorix.ecg4gheart.app.device;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.event.ErrorInfoEvent;
import com.norvorix.ecg4gheart.event.UploadInfoEvent;
import com.norvorix.ecg4gheart.event.WifiStateEvent;
import com.qmuiteam.qmui.layout.QMUILinearLayout;

public class DeviceChargingView extends FrameLayout {

    private Context context;
    private TextView textState;//状态标签
    private TextView textFile;//文件标签
    private ImageView iconState;//状态图标
    private ImageView iconBattery;//电池图标
    private ImageView iconData;//data图标
    private ImageView iconBase;//底座图标
    private QMUILinearLayout stateLayout;
    private QMUILinearLayout dataLayout;
    private QMUILinearLayout errorLayout;
    /**
     * False until showStateInfo gets an event with no error flag set; disconnected does not reset
     * it.
     */
    private boolean normalState = false;

    public DeviceChargingView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_charging_mode,this);
        initView();
    }

    private void initView(){
        textState = findViewById(R.id.textState);
        textFile = findViewById(R.id.textFile);
        iconState = findViewById(R.id.iconState);
        iconBattery = findViewById(R.id.iconBattery);
        iconData = findViewById(R.id.iconData);
        iconBase = findViewById(R.id.iconBase);
        stateLayout = findViewById(R.id.stateLayout);
        dataLayout = findViewById(R.id.dataLayout);
        errorLayout = findViewById(R.id.errorLayout);
    }

    /**
     * Exposes the base icon so callers can change it; nothing in this class sets its image.
     */
    public ImageView getIconBase(){
        return iconBase;
    }

    /**
     * 底座状态是否正常
     */
    public boolean isBottomNormalState(){
        return normalState;
    }

    public void showErrorLayout(){
        errorLayout.setVisibility(VISIBLE);
    }

    public void showStateInfo(ErrorInfoEvent event){
        String msg = "";
        // Flags are checked TF, WiFi, then base, and a later match overwrites msg, so the base
        // message wins over WiFi and WiFi over TF; e.g. tfState 1 with wifiState 1 shows the WiFi
        // module message.
        if(event.tfState == 1){
            msg = getContext().getString(R.string.tf_card_error);
        }
        if(event.wifiState == 1){
            msg = getContext().getString(R.string.wifi_module_abnormal);
        }
        if(event.bottomState == 1){
            msg = "底座连接中";
        }
        // With no flag set only normalState changes; the cell keeps whatever showWifiState or an
        // earlier error wrote.
        if(TextUtils.isEmpty(msg)){
            normalState = true;
        }else{
            normalState = false;
            textState.setText(msg);
            textState.setTextColor(getResources().getColor(R.color.colorYellow));
            stateLayout.setBorderColor(getResources().getColor(R.color.colorYellow));
            iconState.setImageResource(R.drawable.ic_baseline_status_abnormal);
        }
    }

    public void showFileInfo(UploadInfoEvent event){
        // A count of zero shows the finished text at size 13; otherwise, e.g. count 3 and percent
        // 40, the cell shows two lines with 3 pending files and 40% at size 12.
        if(event.count == 0){
            textFile.setText("传输完成");
            textFile.setTextSize(13);
            iconData.setImageResource(R.drawable.ic_baseline_data);
        }else{
            String msg =  "待上传文件 " + event.count + "\n单个已上传 " + event.percent + "%";
            textFile.setText(msg);
            textFile.setTextSize(12);
            iconData.setImageResource(R.drawable.ic_baseline_data_upload);
        }
        textFile.setTextColor(getResources().getColor(R.color.cyan));
        dataLayout.setBorderColor(getResources().getColor(R.color.cyan));
    }

    public void showWifiState(WifiStateEvent event){
        String msg = "";
        // Only states 0 to 3 have a message, and any other value leaves the cell unchanged; even
        // state 0 gets the cyan normal icon.
        if(event.state == 0){
            msg = "WiFi未连接";
        }else if(event.state == 1){
            msg = "WiFi已连接";
        }else if(event.state == 2){
            msg = "已连接服务器";
        }else if(event.state == 3){
            msg = "文件上传中";
        }
        if(!TextUtils.isEmpty(msg)){
            textState.setText(msg);
            textState.setTextColor(getResources().getColor(R.color.cyan));
            iconState.setImageResource(R.drawable.ic_baseline_status_normal);
            stateLayout.setBorderColor(getResources().getColor(R.color.cyan));
        }
    }

    public void disconnected(){
        // Border colours and normalState are left as they were; the next event restores the
        // colours it sets.
        textState.setText("NA");
        textState.setTextColor(getResources().getColor(R.color.colorText));
        iconState.setImageResource(R.drawable.ic_baseline_status_gray);
        textFile.setText("NA");
        textFile.setTextColor(getResources().getColor(R.color.colorText));
        iconData.setImageResource(R.drawable.ic_baseline_data_gray);
    }


}
