package com.norvorix.ecg4gheart;

import android.text.TextUtils;

import com.norvorix.ecg4gheart.util.ACache;

import java.util.UUID;

/**
 * Addresses and fixed ids of the services the app talks to. Hosts come from system properties so
 * they can point at this machine: "ecg.server" (HTTP API base), "ecg.server.test" (API base of the
 * test server), "ecg.mqtt" (MQTT broker) and "ecg.weixin" (WeChat's token exchange).
 */
public class AppConfig {

    public static final String MQTT_HOST = System.getProperty("ecg.mqtt", "tcp://127.0.0.1:1883");

    /**
     * BLE service of the recorder, used as the scan filter.
     */
    public static final UUID[] SERVICE_UUIDS = {UUID.fromString("0000bf01-0000-1000-8000-00805f9b34fb")};

    /**
     * Host of WeChat's OAuth token exchange (code to openid); "ecg.weixin" points it elsewhere.
     */
    public static final String WX_API_HOST = System.getProperty("ecg.weixin", "https://api.weixin.qq.com");

    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * Base URL of the API server, always ending with '/'. The debug screen's "mode_api" picks it by
     * the rule MainActivity and MineFragment pick the mall host by: empty or "0" is the production
     * server ("ecg.server"), any other value the test server ("ecg.server.test").
     */
    public static String apiBase() {
        String modeApi = ACache.get(BaseApp.getInstance()).getString("mode_api");
        String base = !TextUtils.isEmpty(modeApi) && !"0".equals(modeApi)
                ? System.getProperty("ecg.server.test", "https://test.server.example/")
                : System.getProperty("ecg.server", "http://127.0.0.1:8090/");
        return base.endsWith("/") ? base : base + "/";
    }
}
