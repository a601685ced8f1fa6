package com.norvorix.ecg4gheart;

import java.util.UUID;

/**
 * Addresses and fixed ids of the services the app talks to. Hosts come from system properties so
 * they can point at this machine: "ecg.server" (HTTP API base), "ecg.mqtt" (MQTT broker) and
 * "ecg.weixin" (WeChat's token exchange).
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
     * Base URL of the API server, always ending with '/'.
     */
    public static String apiBase() {
        String base = System.getProperty("ecg.server", "http://127.0.0.1:8090/");
        return base.endsWith("/") ? base : base + "/";
    }
}
