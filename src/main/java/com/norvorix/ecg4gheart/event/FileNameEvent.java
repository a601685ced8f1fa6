/*
 * Holds a file name as a String and as raw bytes; toString prints only the String form.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class FileNameEvent {
    public String name;
    public byte[] fileName;

    @NonNull
    @Override
    public String toString() {
        return "FileNameEvent{" +
                "name='" + name + '\'' +
                '}';
    }
}
