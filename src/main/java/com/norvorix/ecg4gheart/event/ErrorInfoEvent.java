/*
 * Six int status codes plus an auto flag; each int starts at -1 instead of Java's default 0, so a
 * field no sender assigned reads -1, and auto starts true.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class ErrorInfoEvent {

    public int bottomState = -1;
    public int wifiState = -1;
    public int tfState = -1;
    public int routerState = -1;
    public int serverState = -1;
    public int speedState = -1;
    public boolean auto = true;

    @NonNull
    @Override
    public String toString() {
        return "ErrorInfoEvent{" +
                "bottomState=" + bottomState +
                ", wifiState=" + wifiState +
                ", tfState=" + tfState +
                ", routerState=" + routerState +
                ", serverState=" + serverState +
                ", speedState=" + speedState +
                ", auto=" + auto +
                '}';
    }
}
