/** Stand-in for JPush's JPushInterface (SDK not served): no push service here; the calls are recorded for tests. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static volatile boolean resumed;
    public static volatile int lastAliasSequence;
    public static volatile String lastAlias;
    public static volatile int badgeNumber = -1;
    public static volatile int clearAllNotificationsCount;

    public static void resumePush(Context context) {
        resumed = true;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        lastAliasSequence = sequence;
        lastAlias = alias;
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    public static void clearAllNotifications(Context context) {
        clearAllNotificationsCount++;
    }
}
