/*
 * Groups several single-byte device readings, a raw systemStatus array and a nested
 * DeviceStatusEvent; toString prints the array contents through Arrays.toString, which gives
 * "null" for a missing array.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class DeviceStateEvent {

    public byte NXX_ErrStep;
    public byte[] systemStatus;
    //sd, state, cache
    public DeviceStatusEvent statusEvent;
    public byte mqttConnected;
    public byte systemStep;
    /**
     * A Java byte is signed, so a raw value above 127 reads negative here and in toString.
     */
    public byte batteryPercent;

    @NonNull
    @Override
    public String toString() {
        return "DeviceStateEvent{" +
                "NXX_ErrStep=" + NXX_ErrStep +
                ", systemStatus=" + Arrays.toString(systemStatus) +
                ", statusEvent=" + statusEvent +
                ", mqttConnected=" + mqttConnected +
                ", systemStep=" + systemStep +
                ", batteryPercent=" + batteryPercent +
                '}';
    }
}
