package com.taltarex.recam_free.util;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Posts the app's notifications. Those without an id of their own share one, so each replaces the
 * last, as a finished recording replaces its ongoing notice.
 */
public class NotificationHelper {
    private static final int NOTIFICATION_ID = 1000;

    public static void showNotification(Context context, PendingIntent intent, String title, String text,
                                        String bigText, int icon, boolean autoCancel, boolean ongoing) {
        showNotificationWithId(context, intent, title, text, bigText, icon, autoCancel, ongoing, NOTIFICATION_ID);
    }

    public static void showNotificationWithId(Context context, PendingIntent intent, String title, String text,
                                              String bigText, int icon, boolean autoCancel, boolean ongoing, int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing);
        if (bigText != null)
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
