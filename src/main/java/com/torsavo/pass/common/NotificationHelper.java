/*
 * Posts a single low-priority download-progress notification under a fixed channel and id, using
 * the title and ticker given at construction. The body text is the localized download pattern
 * filled with the percentage.
 */
package com.torsavo.pass.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

public class NotificationHelper extends ContextWrapper {

    private static final String CHANNEL_ID = "MYPass_Notification_Channel";
    private static final int NOTIFICATION_ID = 0;
    private NotificationManager notificationManager;
    private String title;
    private String ticker;

    public NotificationHelper(Context base, String title, String ticker) {
        super(base);
        //Android 8.0 及以上需要创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TORSAVO), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TORSAVO_SLOGAN));
            channel.enableLights(true);
            getManager().createNotificationChannel(channel);
        }
        this.title = title;
        this.ticker = ticker;
    }


    /**
     * 显示下载进度通知
     */
    public void showProgress(int progress) {

        // With progress 37 the text is the localized prefix followed by 37%.
        String msg = String.format(Locale.getDefault(), LocaleStrings.getText(LocaleStrings.TextKey.MY_LOCATION_TIP_DOWNLOAD_ING), progress);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        // A maximum of 100 with indeterminate set to false makes progress a percentage from 0 to
        // 100.
        NotificationCompat.Builder builder = buildNotification(msg).setProgress(100, progress, false)
                .setContentIntent(contentIntent);
        // The fixed id 0 makes each call replace the previous notification, and cancelNotification
        // removes it.
        getManager().notify(NOTIFICATION_ID, builder.build());
    }

    private NotificationCompat.Builder buildNotification(String msg) {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * 取消通知
     */
    public void cancelNotification() {
        getManager().cancel(NOTIFICATION_ID);
    }

    private NotificationManager getManager() {
        // The manager is fetched once on first use and then reused.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }


}
