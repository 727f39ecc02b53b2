/*
 * Defines fixed notification kinds, each with its own id, channel id and flags for foreground use,
 * vibration, sound and priority. show fetches the NotificationManager, builds the notification
 * through buildNotification, and either promotes a Service to the foreground with it or posts it;
 * it then marks the kind displayed. cancel removes the notification only after such a show. Each
 * constant is a single shared object, so its manager, channel and displayed fields are shared by
 * every caller using that kind.
 */
package com.quavebex.util;

import timber.log.Timber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.quavebex.corp.orders.AppComponents;

import corp.msc.pro.R;


public final class NotificationType {
    /**
     * Constructor order is id, foreground, vibrate, sound, high priority, channel id. For example,
     * CHANNEL_07 posts as id 1534 on channel msc_notif_chanel_07, runs as foreground and vibrates.
     */
    public static final NotificationType CHANNEL_06 = new NotificationType(1533, false, false, false, false, "msc_notif_chanel_06");
    public static final NotificationType CHANNEL_07 = new NotificationType(1534,  true,  true,  false, false, "msc_notif_chanel_07");
    public static final NotificationType CHANNEL_09 = new NotificationType(1536, false, true,  true,  true , "msc_notif_chanel_09");
    public static final NotificationType CHANNEL_10 = new NotificationType(1537,  true, false, false, false, "msc_notif_chanel_10");
    public static final NotificationType CHANNEL_11 = new NotificationType(1538, false, true,  true,  true , "msc_notif_chanel_11");
    public static final NotificationType CHANNEL_12 = new NotificationType(1539, false, true,  true,  true , "msc_notif_chanel_12");
    public static final NotificationType CHANNEL_13 = new NotificationType(1540, false, true,  true,  true , "msc_notif_chanel_13");
    public static final NotificationType CHANNEL_14 = new NotificationType(1541, false, true,  true,  true , "msc_notif_chanel_14");
    public static final NotificationType CHANNEL_15 = new NotificationType(1542, false, true,  true,  true , "msc_notif_chanel_15");
    public static final NotificationType CHANNEL_16 = new NotificationType(1543, false, true,  true,  true , "msc_notif_chanel_16");
    
    static {
        new NotificationType(1528, false, false, false, false, "msc_notif_chanel_01");
        new NotificationType(1529, false, false, false, false, "msc_notif_chanel_02");
        new NotificationType(1530, false, false, false, false, "msc_notif_chanel_03");
        new NotificationType(1531, false, false, false, false, "msc_notif_chanel_04");
        new NotificationType(1532,  true, false, false, false, "msc_notif_chanel_05");
        new NotificationType(1535,  true,  true, false, false, "msc_notif_chanel_08");
    }
    
    private                 NotificationManager manager;
    private                 NotificationChannel channel     = null;
    /**
     * Set by show and cleared by cancel; it tracks only this object's own calls, not whether the
     * system still shows the notification.
     */
    private                 boolean             displayed   = false;
    
    private final int       notificationId;
    private final boolean   foreground;
    private final boolean   vibrate;
    private final boolean   playSound;
    private final boolean   highPriority;
    private final String    channelId;
    
    private NotificationType(int notificationId, boolean foreground, boolean vibrate, boolean playSound, boolean highPriority, String channelId) {
        this.notificationId = notificationId;
        this.foreground     = foreground;
        this.vibrate        = vibrate;
        this.playSound      = playSound;
        this.highPriority   = highPriority;
        this.channelId      = channelId;
    }
    
    /**
     * Relies on show having set manager first. On Android O and later, the channel is created with
     * the title as its name before the builder is tied to that channel id. Creating an existing
     * channel id again only updates its name, so the importance set the first time stays.
     */
    private Notification buildNotification(Context context, String title, String message, PendingIntent pendingIntent, RemoteViews contentView) {
        Timber.i(new StringBuilder("buildNotification.message: ").append(message).append(", _foreground: ").append(foreground).toString());
    
        NotificationCompat.Builder notificationBuilder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.manager != null) {
                channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
                this.manager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
        } else {
            // Before Android O there are no channels, so the manager is fetched here again and the
            // builder gets no channel id.
            this.manager        = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context, (String) null);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
        }
        
        if(vibrate){
            notificationBuilder.setVibrate(new long[]{1000L});
        }
        if(playSound){
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        // The high-priority flag only adds builder defaults; the setPriority call below applies to
        // every kind.
        if(highPriority){
            notificationBuilder.setDefaults(4);
        }
        if(contentView != null){
            notificationBuilder.setContent(contentView);
        }
        
        // Auto cancel is switched on here for every kind and switched back off in the foreground
        // branch, so that branch must stay after this line.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(AppComponents.dialogs.getAppColor(context));
        
        
        if (foreground) {
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            // Foreground kinds stay ongoing, and dismissing one sends a "NOTIFICATION_DELETED"
            // broadcast.
            Intent intent = new Intent("NOTIFICATION_DELETED");
            notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    
        int version = android.os.Build.VERSION.SDK_INT;
        notificationBuilder.setPriority(1);
        // From Lollipop on, the small icon is a separate drawable and the full logo becomes the
        // large icon; older versions use the full logo as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.logo_not_small);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.logo);
        }
        
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        
        return notificationBuilder.build();
    }
    
    public void cancel(Context context) {
        // Does nothing unless show ran on this object since the last cancel.
        if (displayed) {
            this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (this.manager != null) {
                this.manager.cancel(notificationId);
            }
            displayed    = false;
        }
    }
    
    public void showBroadcast(Context context, String title, String messageBody, Class broadcaster) {
        Intent  intent          = new Intent(context, broadcaster);
        // Tapping the notification sends a broadcast to the given receiver class, using request
        // code 0.
        show(context, title, messageBody, PendingIntent.getBroadcast(context, 0, intent, 0), null);
    }
    
    public  void show(Context context, String title, String messageBody, PendingIntent pendingIntent, RemoteViews remoteViews) {
        
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // A foreground kind is attached with startForeground only when shown from a Service; shown
        // from any other context it is posted normally, still marked ongoing.
        if (foreground && context instanceof Service) {
            ((Service)context)
                    .startForeground(notificationId,
                            buildNotification(context, title, messageBody, pendingIntent, remoteViews));
        }
        else {
            if (this.manager != null) {
                this.manager.notify(notificationId,
                        buildNotification(context, title, messageBody, pendingIntent, remoteViews));
            }
        }
        // Marked displayed even when manager was null and nothing was posted.
        displayed = true;
    }
}
