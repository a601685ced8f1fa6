/** Stand-in for Tencent IM's conversation manager (SDK not served): no chat service here, so nothing is ever unread. */
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class V2TIMConversationManager {
    private final List<V2TIMConversationListener> listeners = new ArrayList<>();

    public void addConversationListener(V2TIMConversationListener listener) {
        listeners.add(listener);
    }

    public void removeConversationListener(V2TIMConversationListener listener) {
        listeners.remove(listener);
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(0L));
    }
}
