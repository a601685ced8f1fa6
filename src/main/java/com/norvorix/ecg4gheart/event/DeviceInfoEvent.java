/*
 * Holds a device name both as raw bytes and as a String.
 */
package com.norvorix.ecg4gheart.event;

public class DeviceInfoEvent {
    public byte[] deviceName;
    public String name;
}
