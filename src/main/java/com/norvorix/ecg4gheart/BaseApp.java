package com.norvorix.ecg4gheart;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.serivce.BleService;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.view.RefreshTipView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import me.jahnen.libaums.core.UsbMassStorageDevice;

/**
 * Application singleton: the list of open screens, the WeChat and QQ handles (created by init,
 * after the user has agreed to the policies), the USB stick in use and the session wipe.
 */
public class BaseApp extends Application {

    public static BaseApp baseApp;
    public static boolean isDebug = false;

    /**
     * ACache keys that belong to the signed-in user; settings such as language stay.
     */
    private static final String[] SESSION_KEYS = {"access_token", "refresh_token", "refresh_time",
            "user_id", "user_model", "user_phone", "user_login", "id_type", "id_number", "real_name",
            "mac_bind", "open_id_qq", "open_id_wechat", "open_id_apple", "oss_config"};

    public IWXAPI wxApi;
    public Tencent mTencent;
    public UsbMassStorageDevice storageDevice;

    private final List<Activity> activityList = new ArrayList<>();

    static {
        // Every pull-to-refresh list needs a header and footer to refresh and load more.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> new RefreshTipView(context, false));
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> new RefreshTipView(context, true));
    }

    public static BaseApp getInstance() {
        return baseApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseApp = this;
    }

    /**
     * Creates the third-party sign-in handles.
     */
    public void init() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, true);
            wxApi.registerApp(AppConfig.WX_APP_ID);
        }
        if (mTencent == null) {
            mTencent = Tencent.createInstance(AppConfig.QQ_APP_ID, this);
        }
    }

    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }

    /**
     * Removes the signed-in user's data from ACache.
     */
    public void clearCacheData() {
        ACache cache = ACache.get(this);
        for (String key : SESSION_KEYS) {
            cache.remove(key);
        }
    }

    public void logout() {
        clearCacheData();
        finishAllActivity();
        stopService(new Intent(this, BleService.class));
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
