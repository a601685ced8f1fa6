/*
 * Do-nothing implementation of the DFU library's DfuProgressListener. Each of its twelve callbacks
 * has an empty body, so a subclass overrides only the firmware-update events it reacts to and the
 * rest are ignored.
 */
package com.norvorix.ecg4gheart.listener;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class MyDfuProgressListener implements DfuProgressListener {

    @Override
    public void onDeviceConnecting(String deviceAddress) {

    }

    @Override
    public void onDeviceConnected(String deviceAddress) {

    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {

    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {

    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {

    }

    /**
     * The percent, both speeds and the currentPart of partsTotal values are dropped here, so
     * progress reaches nothing unless a subclass overrides this.
     */
    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {

    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {

    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {

    }

    @Override
    public void onDfuCompleted(String deviceAddress) {

    }

    @Override
    public void onDfuAborted(String deviceAddress) {

    }

    /**
     * Like the other callbacks, this ignores its arguments, so a subclass must override it to
     * learn that an update failed.
     */
    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {

    }
}
