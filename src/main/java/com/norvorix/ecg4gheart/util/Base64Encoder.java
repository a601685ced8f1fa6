/*
 * Encodes bytes as Base64 on one line, without line breaks.
 */
package com.norvorix.ecg4gheart.util;

import android.util.Base64;

public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
