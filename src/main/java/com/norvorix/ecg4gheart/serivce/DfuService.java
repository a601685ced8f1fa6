/*
 * Firmware-update service built on the DFU library's base service; tapping its notification opens
 * NotificationActivity, and its debug logging follows BaseApp.isDebug.
 */
package com.norvorix.ecg4gheart.serivce;

import android.app.Activity;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.dfu.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 固件升级服务（Nordic DFU），点击通知回到升级页面。
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return BaseApp.isDebug;
    }
}
