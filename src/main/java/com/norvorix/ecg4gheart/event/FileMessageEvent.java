/*
 * Two counts, all and finish; nothing keeps finish at or below all, so check all for zero before
 * computing a ratio.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class FileMessageEvent {
    public int all;
    public int finish;

    @NonNull
    @Override
    public String toString() {
        return "FileMessageEvent{" +
                "all=" + all +
                ", finish=" + finish +
                '}';
    }
}
