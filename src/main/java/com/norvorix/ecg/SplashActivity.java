/*
 * Decides the first screen at launch from the stored session. onCreate loads saved user data
 * through UserMrg.initWork, then reads the static User fields. A non-empty refresh token with a
 * non-empty sex goes to doIsLogin, which opens device binding (behind a camera permission) or
 * MainActivity. Any other case goes to doNotLogin, which picks a login screen by system language.
 * Each route calls finish, so the splash does not stay on the back stack.
 */
package com.norvorix.ecg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.ble.DevManager;
import com.norvorix.ecg.bind.CustomCaptureActivity1;
import com.norvorix.ecg.report.model.User;
import com.norvorix.ecg.user.LoginActivity;
import com.norvorix.ecg.user.LoginActivityEN;
import com.norvorix.ecg.user.UpLoadInfoActivity;
import com.norvorix.ecg.user.UserMrg;
import com.namexzh.baselibrary.permissions.ActivityPermissionsListener;
import com.namexzh.baselibrary.permissions.PermissionsManager;
import com.namexzh.baselibrary.util.ToastUtils;

public class SplashActivity extends BaseBusinessActivity {

    /**
     * Created on the main thread, so the delayed redirect below runs on the UI thread; onDestroy
     * clears it.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Runs before the checks below, which read the static User fields it loads.
        UserMrg.initWork();


        if (!TextUtils.isEmpty(User.refresh_token)) {
            Log.d("initWork","User.refresh_token非空");
            if (!TextUtils.isEmpty(User.sex)) {
                Log.d("initWork","性别非空");
                doIsLogin();
            }else{
                Log.d("initWork","性别为空");
                doNotLogin();
            }
        }else{
            // With no token the splash stays up for 1000 ms before the login screen; the other
            // branches navigate at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("initWork","User.refresh_token为空");
                    doNotLogin();
                }
            }, 1000);

        }


    }

    /**
     * An empty sex leads to UpLoadInfoActivity; otherwise isBindMac chooses between scanning to
     * bind a device and the main screen.
     */
    void doIsLogin() {
        if (TextUtils.isEmpty(User.sex)) {
            startActivity(new Intent(activity, UpLoadInfoActivity.class));
            finish();
        }else{
            if (!DevManager.getInstance().isBindMac(SplashActivity.this)){
                // The capture screen opens only from onGranted; on denial a toast is shown and the
                // splash finishes with no next screen.
                PermissionsManager.requestPermissions(activity, new String[]{
                                "android.permission.CAMERA"

                        }, new ActivityPermissionsListener() {
                            @Override
                            public void onGranted(final Activity activity) {
                                Intent intent = new Intent(SplashActivity.this.activity, CustomCaptureActivity1.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onDenied(final Activity activity) {
                                ToastUtils.show(SplashActivity.this.activity, "权限被拒绝", 0);
                                finish();
                            }
                        }
                );

            }else {
                startActivity(new Intent(activity, MainActivity.class));
                finish();

            }

        }
    }


    void doNotLogin() {
        // Only the language code is compared, so "zh" in any region opens LoginActivity and every
        // other language opens LoginActivityEN.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("zh")) {
            startActivity(new Intent(activity, LoginActivity.class));
        }else{
            startActivity(new Intent(activity, LoginActivityEN.class));
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending 1000 ms runnable so doNotLogin cannot start a login screen after this
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected boolean isShowTitleBar() {
        return false;
    }

}
