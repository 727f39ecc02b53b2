/*
 * A broadcast receiver fired by the daily alarm that UpdateNotifier.registerNotification
 * schedules. It builds a reminder notification and posts it through UpdateNotifier. Tapping the
 * notification sends a broadcast to UpdatePlayStoreReceiver.
 */
package com.quavebex.notificationupdate;

import timber.log.Timber;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import corp.msc.pro.R;

public class NotificationPublisherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("NotificationPublisherReceiver.onReceive", new Object[0]);
        int ID_SYNC = 99;
        Intent updatePlayStoreIntent = new Intent(context, UpdatePlayStoreReceiver.class);
        // UpdatePlayStoreReceiver uses _id to replace and then cancel the shown notification, so
        // 99 must match the notification-id extra that registerNotification sets.
        updatePlayStoreIntent.putExtra("_id",ID_SYNC);
        // FLAG_UPDATE_CURRENT makes a reused request code 888 carry the current extras.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 888, updatePlayStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel id must equal the one UpdateNotifier.createChannel registers; otherwise
        // Android 8 and later do not show the notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "com.quavebex.corp.msc15.UpdateChannelId")
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_principal_not_large))
                        .setSmallIcon(R.drawable.logo_not_small)
                        .setContentTitle((CharSequence) context.getString(R.string.notification_update_title_playstore))
                        .setContentText((CharSequence) context.getString(R.string.notification_update_content_playstore))
                        .setColor(ResourcesCompat.getColor(context.getResources(), R.color.color_app, null))
                        .setAutoCancel(false)
                        .setPriority(2)
                        .setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        int notificationId = intent.getIntExtra("notification-id", 0);
        // A missing extra reads as 0, so a broadcast without notification-id builds the
        // notification but posts nothing.
        if (notificationId != 0) {
            UpdateNotifier.launchNotification(context, notificationId, notification);
        }
    }
}
