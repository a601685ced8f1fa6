/*
 * A version String with its raw bytes; toString shows only version, so the bytes never reach logs
 * through it.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class VersionInfoEvent {
    public String version;
    public byte[] data;

    @NonNull
    @Override
    public String toString() {
        return "VersionInfoEvent{" +
                "version='" + version + '\'' +
                '}';
    }
}
