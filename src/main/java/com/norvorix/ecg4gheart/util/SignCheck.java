package com.norvorix.ecg4gheart.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;

/**
 * APK signature self-check: the SHA-1 fingerprint of the certificate that signs the installed
 * package must equal the expected one ("AA:BB:..").
 */
public class SignCheck {

    private final Context context;
    private final String expectedSha1;

    public SignCheck(Context context, String expectedSha1) {
        this.context = context;
        this.expectedSha1 = expectedSha1;
    }

    /**
     * True only if the package has exactly one signing certificate and its fingerprint matches.
     * Any failure to read the certificate counts as a mismatch.
     */
    public boolean check() {
        try {
            Signature[] signatures = getSignatures();
            if (signatures == null || signatures.length != 1 || expectedSha1 == null) {
                return false;
            }
            return expectedSha1.trim().equalsIgnoreCase(sha1(signatures[0].toByteArray()));
        } catch (Exception e) {
            return false;
        }
    }

    private Signature[] getSignatures() throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            return signingInfo == null ? null : signingInfo.getApkContentsSigners();
        }
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return info.signatures;
    }

    private static String sha1(byte[] cert) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", digest[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Tells the user the check failed; the only action closes the screen, so the app goes no
     * further.
     */
    public void showCheckErrorTips() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("签名校验失败")
                .setMessage("应用签名校验未通过，安装包可能已被篡改，请从官方渠道下载安装。")
                .setCancelable(false)
                .setPositiveButton("退出", (d, which) -> {
                    d.dismiss();
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                })
                .create();
        dialog.show();
    }
}
