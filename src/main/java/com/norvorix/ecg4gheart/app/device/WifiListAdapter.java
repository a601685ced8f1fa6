/*
 * Binds WiFi scan results to list rows showing the network name, a 2.4G or 5G band label and a
 * signal icon. The icon has three strength steps, taken from WifiManager's four-level scale. The
 * icon set (s or o) is chosen by getMode, which looks at the scan result's capability string.
 */
package com.norvorix.ecg4gheart.app.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.norvorix.ecg4gheart.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class WifiListAdapter extends BaseQuickAdapter<ScanResult, BaseViewHolder> {

    private Context context;

    public WifiListAdapter(Context context, List<ScanResult> data) {
        super(R.layout.item_wifi_list, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, ScanResult item) {
        helper.setText(R.id.wifiName, item.SSID);
        boolean mode = getMode(item);
        // frequency is the primary channel in MHz: 5000 or more is labeled 5G, anything lower 2.4G.
        if(item.frequency >= 5000){
            helper.setText(R.id.tvFrequency,"5G");
        }else{
            helper.setText(R.id.tvFrequency,"2.4G");
        }
        // Maps the dBm reading to 0..3. Levels 2 and 3 share the strongest icon below, so only
        // three icon steps are shown.
        int calculateSignalLevel = WifiManager.calculateSignalLevel(item.level, 4);

        //辨别不同类型的Wi-Fi
        if (mode) {
            //当前wifi信号强度
            switch (calculateSignalLevel){
                case 0: helper.setImageResource(R.id.iconSignal,R.drawable.ic_baseline_wifi_s1);break;
                case 1: helper.setImageResource(R.id.iconSignal,R.drawable.ic_baseline_wifi_s2);break;
                case 2:
                case 3:helper.setImageResource(R.id.iconSignal,R.drawable.ic_baseline_wifi_s3);break;
            }
        } else {
            switch (calculateSignalLevel){
                case 0: helper.setImageResource(R.id.iconSignal,R.drawable.ic_baseline_wifi_o1);break;
                case 1: helper.setImageResource(R.id.iconSignal,R.drawable.ic_baseline_wifi_o2);break;
                case 2:
                case 3:helper.setImageResource(R.id.iconSignal,R.drawable.ic_baseline_wifi_o3);break;
            }
        }
    }

    //判断wifi是否加密
    boolean getMode(ScanResult scanResult) {
        // True when capabilities is null or empty, or contains "WPA" or "WEP" in upper or lower
        // case. For example, "[WPA2-PSK-CCMP][ESS]" returns true.
        return TextUtils.isEmpty(scanResult.capabilities)
                || scanResult.capabilities.contains("WPA")
                || scanResult.capabilities.contains("wpa")
                || scanResult.capabilities.contains("WEP")
                || scanResult.capabilities.contains("wep");
    }


}
