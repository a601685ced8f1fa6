/*
 * Reads the installed package's versionName from PackageManager and returns "" when the name is
 * missing or the package lookup fails.
 */
package com.norvorix.ecg4gheart.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * versionName of the installed package, or "" if it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags 0 requests only the basic package info.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
