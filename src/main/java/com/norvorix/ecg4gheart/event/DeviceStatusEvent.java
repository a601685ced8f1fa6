/*
 * Three byte readings, sdCard, state and cache, carried inside DeviceStateEvent; toString prints
 * them as signed numbers.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class DeviceStatusEvent {

    public byte sdCard;
    public byte state;
    public byte cache;

    @NonNull
    @Override
    public String toString() {
        return "DeviceStatusEvent{" +
                "sdCard=" + sdCard +
                ", state=" + state +
                ", cache=" + cache +
                '}';
    }
}
