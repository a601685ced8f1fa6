/** Stand-in for Tencent IM's V2TIMConversationListener (SDK not served). */
package com.tencent.imsdk.v2;

public abstract class V2TIMConversationListener {
    public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {
    }
}
