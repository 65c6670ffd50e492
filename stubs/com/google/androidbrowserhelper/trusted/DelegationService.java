/*
 * Stand-in for the browser helper library's DelegationService, which no registry reached here
 * serves. It keeps only the member that the app calls: the default display of a notification
 * that the browser hands over. The browser's binder is not rebuilt.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public abstract class DelegationService extends Service {

    /** Posts the notification as it is, on a channel named channelName. */
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId,
            Notification notification, String channelName) {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr == null || !mgr.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mgr.getNotificationChannel(channelName) == null) {
                // This stub uses channelName itself as the channel ID, unlike androidx's
                // TrustedWebActivityService, which derives an ID from the name and keeps the name
                // as the label.
                mgr.createNotificationChannel(new NotificationChannel(channelName, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            notification = Notification.Builder.recoverBuilder(this, notification)
                    .setChannelId(channelName).build();
        }
        mgr.notify(platformTag, platformId, notification);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
