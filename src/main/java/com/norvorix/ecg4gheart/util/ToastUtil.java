/*
 * Shows a short toast from any thread, directly on the main thread and otherwise posted to the
 * main looper; the one-argument form uses the application instance.
 */
package com.norvorix.ecg4gheart.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvorix.ecg4gheart.BaseApp;

/**
 * Short toasts, shown on the main thread whatever thread calls.
 */
public class ToastUtil {

    public static void showToast(Context context, String msg) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        } else {
            // Off the main thread the toast is only posted, so it appears after this method has
            // returned.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
        }
    }

    public static void showToast(String msg) {
        showToast(BaseApp.getInstance(), msg);
    }
}
