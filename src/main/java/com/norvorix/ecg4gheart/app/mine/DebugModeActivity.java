/*
 * Shows a debug screen whose three radio-button pairs mirror three string flags in ACache:
 * "mode_api", "mode_http" and "mode_account_delete". initData reads each flag and checks one
 * button of its pair, and initListener wires the back, save and traffic buttons. Saving writes "0"
 * or "1" for each pair and drops the cached "oss_config" entry. It then shows a tip and, after a
 * delay on the main thread, calls BaseApp's logout. The traffic button prints the app's own
 * network byte counters.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RadioButton;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.SSLSocketFactoryUtils;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The radio buttons come in pairs (dev/test, https/http, mine/all); only the first button of each
 * pair is read when saving, so the second is implied whenever the first is unchecked.
 */
public class DebugModeActivity extends BaseActivity {

    private QMUITopBar topBar;
    private RadioButton rbDev, rbTest;
    private RadioButton rbHttps, rbHttp;
    private RadioButton rbMine;
    private RadioButton rbAll;
    private Button btnSure;
    private Button btnTest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle("调试选项");
        rbDev = findView(R.id.rbDev);
        rbTest = findView(R.id.rbTest);
        rbHttps = findView(R.id.rbHttps);
        rbHttp = findView(R.id.rbHttp);
        rbMine = findView(R.id.rbMine);
        rbAll = findView(R.id.rbAll);
        btnSure = findView(R.id.btnSure);
        btnTest = findView(R.id.btnTest);

    }

    @Override
    protected void initData() {
        String modeApi = ACache.get(this).getString("mode_api");
        // A flag counts as set for any value that is neither null, empty nor "0", which checks the
        // second button of the pair. Anything else, such as a key never saved, falls back to rbDev
        // here. The two flags below follow the same rule with rbHttps and rbMine as defaults.
        if (!TextUtils.isEmpty(modeApi) && !"0".equals(modeApi)) {
            rbTest.setChecked(true);
        } else {
            rbDev.setChecked(true);
        }
        String modeHttp = ACache.get(this).getString("mode_http");
        if (!TextUtils.isEmpty(modeHttp) && !"0".equals(modeHttp)) {
            rbHttp.setChecked(true);
        } else {
            rbHttps.setChecked(true);
        }
        String modeAccountDelete = ACache.get(this).getString("mode_account_delete");
        if (!TextUtils.isEmpty(modeAccountDelete) && !"0".equals(modeAccountDelete)) {
            rbAll.setChecked(true);
        } else {
            rbMine.setChecked(true);
        }
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        btnSure.setOnClickListener(v -> {
            // Each pair is stored as "0" when its first button is checked and "1" otherwise, the
            // encoding initData reads back. For example, choosing rbTest and rbHttp stores
            // mode_api=1 and mode_http=1.
            ACache.get(this).put("mode_api", rbDev.isChecked() ? "0" : "1");
            ACache.get(this).put("mode_http", rbHttps.isChecked() ? "0" : "1");
            ACache.get(this).put("mode_account_delete", rbMine.isChecked() ? "0" : "1");
            //配置开关变化，删除oss配置
            ACache.get(this).remove("oss_config");
            showTips("保存成功", 2, 1000);
            // Logout is not called inline: it is posted to a main-looper Handler 1200 ms later, so
            // it runs on the UI thread after this click handler has returned and the tip has been
            // shown.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> BaseApp.getInstance().logout(), 1200);
        });


        // The app's own uid is looked up through PackageInfo, and TrafficStats is then asked for
        // that uid's cumulative transmitted and received bytes. Either count can be
        // TrafficStats.UNSUPPORTED (-1) on devices without per-uid statistics.
        btnTest.setOnClickListener(v -> {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                long uidTxBytes = TrafficStats.getUidTxBytes(packageInfo.applicationInfo.uid);
                long uidRxBytes = TrafficStats.getUidRxBytes(packageInfo.applicationInfo.uid);
                System.out.println("transferBytes ==" + uidTxBytes + ",transferBytes =" + uidRxBytes);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }
        });
    }

    private X509Certificate readCert(String fileName) {
        InputStream cer = null;
        try {
            cer = BaseApp.getInstance().getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            CertificateFactory cerFact = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cerFact.generateCertificate(cer);// 解析证书
            return cert;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cer != null) {
                try {
                    cer.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void request() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.hostnameVerifier(SSLSocketFactoryUtils.getInstance().getHostnameVerifier());
        builder.sslSocketFactory(SSLSocketFactoryUtils.getInstance().getSslSocketFactory(), SSLSocketFactoryUtils.getInstance().getTrustManager());
        OkHttpClient server = builder.build();

        FormBody postRequstBody = new FormBody.Builder()
                .add("appKey", "APP_KEY_PLACEHOLDER")
                .add("email", "tester@mail.example")
                .add("password", "PASSWORD_PLACEHOLDER")
                .build();
        Request request = new Request.Builder()
                .url("https://test.server.example/p/encodeLogin")
                .post(postRequstBody)
                .build();

        //创建Call对象
        Call call = server.newCall(request);

        //用Call对象进行真正的网络请求
        call.enqueue(new Callback() {

            /**请求失败回调方法*/
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println(e.fillInStackTrace());
            }

            /**请求成功回调方法*/
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String string = body.string();
                    System.out.println(string);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_debug_mode;
    }
}
