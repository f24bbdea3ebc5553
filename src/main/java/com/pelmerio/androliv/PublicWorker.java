/*
 * Both methods act on shared process state. blockInternet writes the proxy's static flag.
 * updateNotification posts under one fixed id, so each call replaces the previous notification.
 */
package com.pelmerio.androliv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Blocks the local proxy while the network is unusable and keeps the app's notification current.
 */
public class PublicWorker {
    static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "filter";

    public void blockInternet(boolean block) {
        // Only connections accepted after this write see the new value.
        HttpProxyForwarderServer.internetBlocked = block;
    }

    public void updateNotification(String title, String text, int iconId) {
        Context context = PelmerioApplication.getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id does not add a second one. A channel
        // must exist before posting with the channel-id Builder.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The fixed id is how callers, the tests among them, find the current notification.
        manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconId)
                .build());
    }
}
