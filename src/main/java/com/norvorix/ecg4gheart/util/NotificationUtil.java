/*
 * Registers a notification channel and returns a notification built for that channel.
 * NotificationChannel and setChannelId exist only from Android 8.0 (API 26), so this method must
 * only run there.
 */
package com.norvorix.ecg4gheart.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.norvorix.ecg4gheart.R;

/**
 * @ClassName: NotificationUtil
 * @Description: 通知管理工具类
 */
public class NotificationUtil {
    public static Notification createNotificationChannel(Context context){

        NotificationManager notMgr=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id links the notification to this channel. Registering an existing id again
        // updates its name and description but keeps the importance, which the user may have
        // changed.
        String channel_id_1="my_channel_02";
        String channel_name_1= context.getString(R.string.channel_name);
        String channel_des = context.getString(R.string.channel_description);
        int channel_importance= NotificationManager.IMPORTANCE_DEFAULT;

        //创建通知
        NotificationChannel channel=new NotificationChannel(channel_id_1,channel_name_1,channel_importance);
        channel.setDescription(channel_des);
        //关闭呼吸灯
        channel.enableLights(false);
        channel.setLightColor(Color.BLUE);
        //关闭振动
        channel.enableVibration(false);
        //注册通道
        notMgr.createNotificationChannel(channel);

        // Auto-cancel removes the notification once the user taps it.
        Notification.Builder builder2=new Notification.Builder(context)
                .setContentText(context.getString(R.string.channel_name))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setChannelId(channel_id_1)
                .setAutoCancel(true);

        Notification n2=builder2.build();

        return n2;
    }
}
