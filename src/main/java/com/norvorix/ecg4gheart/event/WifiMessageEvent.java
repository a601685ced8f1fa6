/*
 * Holds a Wi-Fi name and password as Strings; toString prints both quoted, with a null field shown
 * as null.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class WifiMessageEvent {
    public String name;
    public String password;

    @NonNull
    @Override
    public String toString() {
        return "WifiMessageEvent{" +
                "name='" + name + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
