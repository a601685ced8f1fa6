/*
 * Reports a storage state with its path; nothing restricts state to the two constants, so any
 * String or null can be set.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class ExternalStorageEvent {
    /**
     * Compare state to these with equals, since a received state may be a different String object.
     */
    public static final String MOUNTED = "MOUNTED";
    public static final String UNMOUNTED = "UNMOUNTED";

    public String state;
    public String externalPath;

    @NonNull
    @Override
    public String toString() {
        return "ExternalStorageEvent{" +
                "state='" + state + '\'' +
                ", externalPath='" + externalPath + '\'' +
                '}';
    }

}
