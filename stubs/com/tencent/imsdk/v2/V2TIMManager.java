/**
 * Stand-in for Tencent IM's V2TIMManager (SDK not served): a chat service that is not rebuilt.
 * The login status is held in memory; login accepts any non-empty user id and signature.
 */
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMConversationManager CONVERSATIONS = new V2TIMConversationManager();
    private volatile int loginStatus = V2TIM_STATUS_LOGOUT;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMConversationManager getConversationManager() {
        return CONVERSATIONS;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
                callback.onError(6017, "invalid userID or userSig");
                return;
            }
            loginStatus = V2TIM_STATUS_LOGINED;
            callback.onSuccess();
        });
    }

    public void logout(V2TIMCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loginStatus = V2TIM_STATUS_LOGOUT;
            callback.onSuccess();
        });
    }
}
