/*
 * Upload progress as a percent and a count; auto starts true, so it reads true unless a sender
 * clears it.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class UploadInfoEvent {
    public int percent;
    public int count;
    public boolean auto = true;

    @NonNull
    @Override
    public String toString() {
        return "UploadInfoEvent{" +
                "percent=" + percent +
                ", count=" + count +
                ", auto=" + auto +
                '}';
    }
}
