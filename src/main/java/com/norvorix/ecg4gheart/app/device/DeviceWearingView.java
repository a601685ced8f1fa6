/*
 * Shows a wearable ECG recorder's live state: Bluetooth link, battery, electrode contact, device
 * error codes and a new-version badge. The view inflates its own layout once, and callers then
 * push updates through the public setters as events arrive. connected() and the battery and lead
 * setters switch their panels to cyan or yellow. disconnected() puts every panel back to its gray,
 * "NA" or yellow default and hides the error and version areas. Error text comes from two
 * overloads of setDeviceStatus: the DeviceStateEvent one checks a network error step first and
 * falls back to the DeviceStatusEvent bit checks when no step code matches.
 */
package com.norvorix.ecg4gheart.app.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.event.DeviceStateEvent;
import com.norvorix.ecg4gheart.event.DeviceStatusEvent;
import com.norvorix.ecg4gheart.event.LeadInfoEvent;
import com.qmuiteam.qmui.layout.QMUILinearLayout;

public class DeviceWearingView extends FrameLayout {

    private Context context;

    private TextView textConnect, textBattery, textError, textTips;
    private TextView deviceName;
    private TextView textLeadState;
    private QMUILinearLayout leadLayout, bluetoothLayout, batteryLayout, errorLayout;
    private ImageView iconBattery, iconLead, iconBluetooth;
    private QMUILinearLayout layoutNewVersion;

    private TextView textNewVersion;

    /**
     * Ten electrode images. setLeadState colors each one on its own, and disconnected() resets all
     * ten to yellow.
     */
    private ImageView leadRa, leadLa, leadRl, leadLl, leadV1, leadV2, leadV3, leadV4, leadV5, leadV6;

    public DeviceWearingView(Context context) {
        super(context);
        this.context = context;
        // The layout is attached to this FrameLayout before initView runs, so the findViewById
        // lookups there resolve. In the other order every field would stay null.
        LayoutInflater.from(context).inflate(R.layout.view_wearing_mode, this);
        initView();
    }

    private void initView() {
        textConnect = findViewById(R.id.textConnect);
        iconBattery = findViewById(R.id.iconBattery);
        iconBluetooth = findViewById(R.id.iconBluetooth);
        iconLead = findViewById(R.id.iconLead);
        textNewVersion = findViewById(R.id.textNewVersion);
        textBattery = findViewById(R.id.textBattery);
        textLeadState = findViewById(R.id.textLeadState);
        deviceName = findViewById(R.id.deviceName);
        errorLayout = findViewById(R.id.errorLayout);
        layoutNewVersion = findViewById(R.id.layoutNewVersion);

        leadRa = findViewById(R.id.leadRa);
        leadLa = findViewById(R.id.leadLa);
        leadV1 = findViewById(R.id.leadV1);
        leadV2 = findViewById(R.id.leadV2);
        leadV3 = findViewById(R.id.leadV3);
        leadV4 = findViewById(R.id.leadV4);
        leadV5 = findViewById(R.id.leadV5);
        leadV6 = findViewById(R.id.leadV6);
        leadRl = findViewById(R.id.leadRl);
        leadLl = findViewById(R.id.leadLl);

        bluetoothLayout = findViewById(R.id.bluetoothLayout);
        batteryLayout = findViewById(R.id.batteryLayout);
        leadLayout = findViewById(R.id.leadLayout);
        textError = findViewById(R.id.textError);
        textTips = findViewById(R.id.textTips);
    }

    public void setDeviceName(String name) {
        deviceName.setText(name);
    }

    public void setState(String state) {
        textConnect.setText(state);
    }

    /**
     * Decodes three status bytes into one error code. It shows the first failing check, in the
     * order written, and hides the error panel when all checks pass.
     */
    public void setDeviceStatus(DeviceStatusEvent event) {
        // Nothing changes unless sdCard bit 0x02 is set. When it is clear, the error panel keeps
        // whatever visibility it had.
        if ((event.sdCard & 0x02) == 0x02) {
            // Passing needs sdCard bits 0x04, 0x10 and 0x20, state bits 0x01, 0x04 and 0x08, and
            // the top four bits of cache all clear. The low four bits of cache and state bit 0x02
            // are not checked.
            if ((event.sdCard & 0x36) == 0x36 && (event.state & 0x0D) == 0x0D && (event.cache & 0xF0) == 0) {
                errorLayout.setVisibility(GONE);
            } else {
                errorLayout.setVisibility(VISIBLE);
                // Every way of failing the test above matches one branch below, so a code is
                // always written when the panel is shown. For example, sdCard 0x16 passes the 0x04
                // check but lacks 0x20, so F3031 is shown.
                if ((event.sdCard & 0x04) == 0) {
                    textError.setText("错误码:E4011");
                } else if ((event.sdCard & 0x20) == 0) {
                    textError.setText("错误码:F3031");
                } else if ((event.sdCard & 0x10) == 0) {
                    textError.setText("错误码:E4021");
                } else if ((event.state & 0x01) == 0) {
                    textError.setText("错误码:E4012");
                } else if ((event.state & 0x04) == 0) {
                    textError.setText("错误码:E4022");
                } else if ((event.state & 0x08) == 0) {
                    textError.setText("错误码:E4023");
                } else if ((event.cache & 0x10) == 0x10) {
                    textError.setText("错误码:E4013");
                } else if ((event.cache & 0x20) == 0x20) {
                    textError.setText("错误码:E4014");
                } else if ((event.cache & 0x40) == 0x40) {
                    textError.setText("错误码:E4015");
                } else if ((event.cache & 0x80) == 0x80) {
                    textError.setText("错误码:E4016");
                }
            }
        }
    }

    /**
     * Network-stage overload. It acts only at system step 3, picks a code from NXX_ErrStep and
     * sets the tip line below the code.
     */
    public void setDeviceStatus(DeviceStateEvent event) {
        // Masking with 0xFF reads the byte as unsigned 0..255, so a signed byte of -1 becomes 255
        // rather than -1.
        int sysStep = event.systemStep & 0xFF;
        if (sysStep != 3) {
            return;
        }

        int wifiValue = event.NXX_ErrStep & 0xFF;
        if (wifiValue != 0xFF || wifiValue != 0xF5) {
            errorLayout.setVisibility(VISIBLE);
            if ((event.NXX_ErrStep & 0xFF) == 0) {
                textError.setText("错误码:F3013");
            } else if ((event.NXX_ErrStep & 0xFF) == 1 || (event.NXX_ErrStep & 0xFF) == 2) {
                textError.setText("错误码:F3014");
            } else if ((event.NXX_ErrStep & 0xFF) == 3) {
                textError.setText("错误码:F3021");
            } else if ((event.NXX_ErrStep & 0xFF) == 4) {
                textError.setText("错误码:F3015");
            } else if ((event.NXX_ErrStep & 0xFF) == 5) {
                textError.setText("错误码:F3022");
            } else {
                errorLayout.setVisibility(GONE);
                setDeviceStatus(event.statusEvent);
            }
            // Step 4 gets the weak-signal tip. Every other value, including the fallback path,
            // gets the tip asking the user to screenshot this screen and contact support.
            if ((event.NXX_ErrStep & 0xFF) == 4) {
                textTips.setText("当前网络信号弱");
            } else {
                textTips.setText("请将此界面截图后联系客服");
            }
        }
    }

    public void setVersionLayout(int visibility) {
        layoutNewVersion.setVisibility(visibility);
    }

    public void setHasNewVersion(boolean isNew) {
        // INVISIBLE rather than GONE keeps the label's space in the layout, so nearby views do not
        // shift when the badge appears.
        textNewVersion.setVisibility(isNew ? VISIBLE : INVISIBLE);
    }

    public void connected() {
        // Only the Bluetooth panel changes here. The battery and lead panels stay gray until
        // setBatteryInfo and setLeadState are called.
        textConnect.setText(getResources().getString(R.string.connected));
        iconBluetooth.setImageResource(R.drawable.ic_baseline_blue_tooth);
        bluetoothLayout.setBorderColor(getResources().getColor(R.color.cyan));
    }

    public void disconnected() {
        // Clears the name and resets each panel to its initial look, so stale readings from the
        // last session are not shown.
        deviceName.setText("");
        textBattery.setText("NA");
        textLeadState.setText("NA");
        textConnect.setText(getResources().getString(R.string.disconnected));
        errorLayout.setVisibility(GONE);
        textLeadState.setTextColor(getResources().getColor(R.color.colorText));
        iconBattery.setImageResource(R.drawable.ic_baseline_battery_uncharged);
        iconBluetooth.setImageResource(R.drawable.ic_baseline_blue_tooth_gray);

        iconLead.setImageResource(R.drawable.ic_baseline_lead_gray);

        bluetoothLayout.setBorderColor(getResources().getColor(R.color.gray));
        leadLayout.setBorderColor(getResources().getColor(R.color.gray));
        batteryLayout.setBorderColor(getResources().getColor(R.color.gray));

        leadRa.setImageResource(R.drawable.ic_baseline_lead_ra_yellow);
        leadLa.setImageResource(R.drawable.ic_baseline_lead_la_yellow);
        leadRl.setImageResource(R.drawable.ic_baseline_lead_rl_yellow);
        leadLl.setImageResource(R.drawable.ic_baseline_lead_ll_yellow);

        leadV1.setImageResource(R.drawable.ic_baseline_lead_v1_yellow);
        leadV2.setImageResource(R.drawable.ic_baseline_lead_v2_yellow);
        leadV3.setImageResource(R.drawable.ic_baseline_lead_v3_yellow);
        leadV4.setImageResource(R.drawable.ic_baseline_lead_v4_yellow);
        leadV5.setImageResource(R.drawable.ic_baseline_lead_v5_yellow);
        leadV6.setImageResource(R.drawable.ic_baseline_lead_v6_yellow);

        // Also hides the version row. A caller has to call setVersionLayout again after
        // reconnecting to show it.
        setVersionLayout(GONE);
    }

    public void setBatteryInfo(int battery) {
        batteryLayout.setBorderColor(getResources().getColor(R.color.cyan));
        // The threshold is strict: 51 shows the full icon, and 50 or lower shows the low icon. The
        // number is printed with a "%" suffix and is not range-checked.
        iconBattery.setImageResource(battery > 50 ? R.drawable.ic_baseline_battery_full : R.drawable.ic_baseline_battery_low);
        textBattery.setText(battery + "%");
    }

    public void setLeadState(LeadInfoEvent event) {
        // A lead value of 0 shows cyan and any nonzero value shows yellow.
        leadRa.setImageResource(event.raV == 0 ? R.drawable.ic_baseline_lead_ra_cyan : R.drawable.ic_baseline_lead_ra_yellow);
        leadLa.setImageResource(event.laV == 0 ? R.drawable.ic_baseline_lead_la_cyan : R.drawable.ic_baseline_lead_la_yellow);
        leadRl.setImageResource(event.rlV == 0 ? R.drawable.ic_baseline_lead_rl_cyan : R.drawable.ic_baseline_lead_rl_yellow);
        leadLl.setImageResource(event.llV == 0 ? R.drawable.ic_baseline_lead_ll_cyan : R.drawable.ic_baseline_lead_ll_yellow);

        leadV1.setImageResource(event.v1V == 0 ? R.drawable.ic_baseline_lead_v1_cyan : R.drawable.ic_baseline_lead_v1_yellow);
        leadV2.setImageResource(event.v2V == 0 ? R.drawable.ic_baseline_lead_v2_cyan : R.drawable.ic_baseline_lead_v2_yellow);
        leadV3.setImageResource(event.v3V == 0 ? R.drawable.ic_baseline_lead_v3_cyan : R.drawable.ic_baseline_lead_v3_yellow);
        leadV4.setImageResource(event.v4V == 0 ? R.drawable.ic_baseline_lead_v4_cyan : R.drawable.ic_baseline_lead_v4_yellow);
        leadV5.setImageResource(event.v5V == 0 ? R.drawable.ic_baseline_lead_v5_cyan : R.drawable.ic_baseline_lead_v5_yellow);
        leadV6.setImageResource(event.v6V == 0 ? R.drawable.ic_baseline_lead_v6_cyan : R.drawable.ic_baseline_lead_v6_yellow);

        // The summary is normal only when all ten leads read 0. One nonzero lead switches the
        // icon, text and border to yellow with the fall-off string.
        if (event.raV == 0 && event.laV == 0 && event.rlV == 0 && event.llV == 0 &&
                event.v1V == 0 && event.v2V == 0 && event.v3V == 0 && event.v4V == 0 && event.v5V == 0 && event.v6V == 0) {
            iconLead.setImageResource(R.drawable.ic_baseline_lead_cyan);
            textLeadState.setText(getResources().getString(R.string.normal_connection));
            textLeadState.setTextColor(getResources().getColor(R.color.colorText));
            leadLayout.setBorderColor(getResources().getColor(R.color.cyan));
        } else {
            iconLead.setImageResource(R.drawable.ic_baseline_lead_yellow);
            textLeadState.setText(getResources().getString(R.string.fall_off));
            textLeadState.setTextColor(getResources().getColor(R.color.colorYellow));
            leadLayout.setBorderColor(getResources().getColor(R.color.colorYellow));
        }

    }


}
