/** Stand-in for Udesk's UdeskSDKManager (SDK not served): the customer-service chat is not rebuilt, so entering it only logs. */
package cn.udesk;

import android.content.Context;
import android.util.Log;

import cn.udesk.config.UdeskConfig;

public class UdeskSDKManager {
    private static final UdeskSDKManager INSTANCE = new UdeskSDKManager();

    public static UdeskSDKManager getInstance() {
        return INSTANCE;
    }

    public void entryChat(Context context, UdeskConfig config, String sdkToken) {
        Log.i("Udesk", "customer-service chat not available for " + sdkToken + " " + config.defaultUserInfo);
    }
}
