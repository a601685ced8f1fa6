/** Stand-in for TUICore (SDK not served): the chat screens are not rebuilt, so starting one only logs the request. */
package com.tencent.qcloud.tuicore;

import android.os.Bundle;
import android.util.Log;

public class TUICore {
    public static void startActivity(String activityName, Bundle param) {
        Log.i("TUICore", "chat screen not available: " + activityName + " " + param);
    }
}
