/*
 * Total and remaining amounts as two ints; nothing here fixes a unit or keeps left at or below
 * all.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class StorageInfoEvent {

    public int all;
    public int left;

    @NonNull
    @Override
    public String toString() {
        return "StorageInfoEvent{" +
                "all=" + all +
                ", left=" + left +
                '}';
    }
}
