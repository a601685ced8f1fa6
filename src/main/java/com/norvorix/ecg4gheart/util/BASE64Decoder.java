/*
 * Decodes Base64 text to bytes with Android's NO_WRAP flag.
 */
package com.norvorix.ecg4gheart.util;

import android.util.Base64;

public class BASE64Decoder {

    public static byte[] decodeReturnByte(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }
}
