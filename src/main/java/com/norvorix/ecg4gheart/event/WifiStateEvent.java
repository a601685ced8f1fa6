/*
 * Six int readings, state, rssi, speed, averageSpeed, fileCount and errorInfo, all zero until a
 * sender sets them; toString prints each one.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class WifiStateEvent {
    public int state;
    public int rssi;
    public int speed;
    public int averageSpeed;
    public int fileCount;
    public int errorInfo;

    @NonNull
    @Override
    public String toString() {
        return "WifiStateEvent{" +
                "state=" + state +
                ", rssi=" + rssi +
                ", speed=" + speed +
                ", averageSpeed=" + averageSpeed +
                ", fileCount=" + fileCount +
                ", errorInfo=" + errorInfo +
                '}';
    }
}
