/*
 * Turns system broadcasts into EventBus MsgEvent posts, so subscribers react to numeric action
 * codes instead of intents. USB permission results, USB attach, USB detach and Bluetooth on/off
 * transitions each map to fixed codes. The UsbDevice goes along as the payload when the intent
 * carries one.
 */
package com.norvorix.ecg4gheart.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norvorix.ecg4gheart.event.MsgEvent;

import org.greenrobot.eventbus.EventBus;

public class OtgReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is matched against a literal string. Each check is a separate if, but an
        // intent has one action, so at most one branch runs.
        if ("com.norvorix.ecg4gheart.USB_PERMISSION".equals(intent.getAction())) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // getParcelableExtra returns null when the extra is absent, and that null is forwarded
            // unchanged as the payload.
            EventBus.getDefault().post(new MsgEvent<>(858, usbDevice));
        }

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            EventBus.getDefault().post(new MsgEvent<>(856, usbDevice));
        }

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            // Detach posts only the code, with no device, so subscribers cannot tell which device
            // was removed.
            EventBus.getDefault().post(new MsgEvent<>(857));
        }

        //监听蓝牙开关状态
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // The default 0 equals neither STATE_ON nor STATE_OFF, so a missing extra posts
            // nothing. The TURNING_ON and TURNING_OFF states are ignored too.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (state == BluetoothAdapter.STATE_ON) {
                System.out.println("======蓝牙已开启");
                EventBus.getDefault().post(new MsgEvent<>(45));
            }
            if (state == BluetoothAdapter.STATE_OFF) {
                System.out.println("======蓝牙已关闭");
                // On power-off, three codes are posted in order: 46, 4, 20. Both services handle
                // 20 by restarting timerBle.
                EventBus.getDefault().post(new MsgEvent<>(46));

                EventBus.getDefault().post(new MsgEvent<>(4));

                EventBus.getDefault().post(new MsgEvent<>(20));
            }
        }


    }


}
