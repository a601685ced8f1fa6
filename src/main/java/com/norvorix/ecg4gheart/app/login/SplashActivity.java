/*
 * Routes the app at launch. SignCheck is run first, and only when it passes is the certificate
 * loaded; goHome then routes after a 500 ms delay whether that load succeeded or not. A cached
 * user_model with a nonzero isCreate counts as logged in. If refresh_time equals today's date
 * string, that user goes straight to MainActivity; otherwise the token is refreshed first. Any
 * other state sends the user to LoginActivity.
 */
package com.norvorix.ecg4gheart.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.LogManager;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.http.SSLSocketFactoryUtils;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.SignCheck;
import com.google.gson.Gson;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.getInstance().addLogMessage("启动应用程序");
        SignCheck signCheck = new SignCheck(this, "F9:00:70:EE:99:5F:1A:92:C7:DF:8A:9E:33:7E:9B:28:7D:D8:3C:DE");
        boolean checkPass = signCheck.check();
        if (checkPass) {
            LogManager.getInstance().addLogMessage("正在下载证书...");
            loadCertificate();
        } else {
            // When the check fails, only the error tips are shown here, and no screen is opened.
            signCheck.showCheckErrorTips();
        }
    }

    private void goHome() {
        // The isFinishing guard stops navigation if the activity was closed during the 500 ms
        // wait.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing()) return;
            UserModel model = (UserModel) ACache.get(this).getAsObject("user_model");
            // A model whose isCreate is 0 is treated the same as having no cached model.
            if (model != null && model.isCreate != 0) {
                String rTime = ACache.get(this).getString("refresh_time");
                Calendar calendar = Calendar.getInstance();
                // Year, month plus one (Calendar.MONTH counts from 0) and day are joined without
                // zero padding. For example, the ninth day of the first month gives the year
                // followed by "19".
                String cTime = "" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DATE);
                System.out.println("cTime = " + cTime);
                // the token is refreshed at most once a day
                if (!TextUtils.isEmpty(rTime) && rTime.equals(cTime)) {
                    LogManager.getInstance().addLogMessage("程序进入主页");
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("init", false);
                    startActivity(intent);
                    finish();
                } else {
                    refreshToken(cTime);
                }
            } else {
                LogManager.getInstance().addLogMessage("用户未登录");
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        }, 500);
    }

    private void loadCertificate() {
        // goHome runs in both cases; the load result only changes which message is logged.
        SSLSocketFactoryUtils.getInstance().loadCertificate(result -> {
            if (result) {
                LogManager.getInstance().addLogMessage("证书下载成功!");
            } else {
                LogManager.getInstance().addLogMessage("证书下载失败!");
            }
            goHome();
        });
    }

    private void refreshToken(String cTime) {
        String aToken = ACache.get(this).getString("access_token");
        // Only a masked placeholder is logged: "******" when a token exists and "" otherwise,
        // never the token itself.
        String maskedToken = TextUtils.isEmpty(aToken) ? "" : "******";
        System.out.println("刷新前的token为：" + maskedToken);
        LogManager.getInstance().addLogMessage("请求刷新Token,刷新前Token为：" + maskedToken);
        // Navigation happens only inside the "200" branch. onError only records the error message.
        ApiRequest.refreshToken(ACache.get(this).getString("refresh_token"), new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                LogManager.getInstance().addLogMessage("Token刷新错误：" + e.getMessage());
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        String accessToken = jsonObject.optString("access_token");
                        String refreshToken = jsonObject.optString("refresh_token");
                        ACache.get(BaseApp.getInstance()).put("access_token", accessToken);
                        ACache.get(BaseApp.getInstance()).put("refresh_token", refreshToken);
                        // refresh_time is saved together with the new tokens, so later launches on
                        // the same day skip the refresh in goHome.
                        ACache.get(BaseApp.getInstance()).put("refresh_time", cTime);
                        String maskedNewToken = TextUtils.isEmpty(accessToken) ? "" : "******";
                        System.out.println("刷新后的token为：" + maskedNewToken);
                        LogManager.getInstance().addLogMessage("Token刷新成功，刷新后的Token为：" + maskedNewToken);
                        LogManager.getInstance().addLogMessage("程序进入主页");
                        // The result can arrive after the activity has closed; this guard stops
                        // MainActivity from being started in that case.
                        if (isFinishing()) return;
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        intent.putExtra("init", false);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
