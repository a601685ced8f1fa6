/*
 * A mode with hours, minutes and seconds that start at zero, plus a box flag that starts true;
 * toString leaves box out, so logs never show it.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class HolterModeEvent {
    public int mode;
    public int hours = 0;
    public int minutes = 0;
    public int seconds = 0;
    public boolean box = true;

    @NonNull
    @Override
    public String toString() {
        return "HolterModeEvent{" +
                "mode=" + mode +
                ", hours=" + hours +
                ", minutes=" + minutes +
                ", seconds=" + seconds +
                '}';
    }
}
