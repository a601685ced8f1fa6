package com.norvorix.ecg4gheart.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date formats. SimpleDateFormat is not thread-safe: use these on the main thread.
 */
public class TimeUtils {
    /** Date and time, as the server sends Holter start and end times. */
    public static final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /** Date only, for query ranges. */
    public static final SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
}
