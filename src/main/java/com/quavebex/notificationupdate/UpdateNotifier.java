/*
 * Schedules, shows and cancels the daily update reminder. registerNotification sets a repeating
 * RTC_WAKEUP alarm whose PendingIntent targets NotificationPublisherReceiver. cancelFirstAlarm
 * removes that alarm by rebuilding a matching PendingIntent. createChannel must run before posting
 * on Android 8 and later. launchNotification and cancelNotification post or remove a notification
 * by id.
 */
package com.quavebex.notificationupdate;

import timber.log.Timber;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

public class UpdateNotifier {

    public static void cancelFirstAlarm(Context context) {
        Timber.d("UpdateNotifier.cancelFirstAlarm", new Object[0]);
        // Request code 777 with the same receiver class reproduces the PendingIntent from
        // registerNotification. Extras are ignored when PendingIntents are matched, so this
        // cancels that alarm.
        int NOTIFICATION_ID = 777;
        Intent intent = new Intent(context, NotificationPublisherReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Timber.w("alarmManager null");
            return;
        }
        alarmManager.cancel(pendingIntent);
    }

    public static void registerNotification(Context context) {
        Timber.d("UpdateNotifier.registerNotification", new Object[0]);
        long millisInOneDay = 1000L * 60 * 60 * 24;
        // Hour, minute and second separated by commas; the default parses to 16:00:00 local time.
        String timeDefaultFormat = "16,0,0";
        String timeFormat = null;
        if (TextUtils.isEmpty(timeFormat))
            timeFormat = timeDefaultFormat;

        String[] timeList = timeFormat.split(",");
        int hour = Integer.parseInt(timeList[0]);
        int minutes = Integer.parseInt(timeList[1]);
        int seconds = Integer.parseInt(timeList[2]);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        // If that time has already passed today, the alarm moves one day ahead. For example, at
        // 17:30 the first alarm is 16:00 tomorrow, while at 09:00 it is 16:00 today.
        if (Calendar.getInstance().after(calendar)) {
            calendar.add(Calendar.DATE, 1);
        }
        long timeAlarm = calendar.getTimeInMillis();
        int NOTIFICATION_ID = 99;
        int ALARM_ID = 777;
        Intent intent = new Intent(context, NotificationPublisherReceiver.class);
        // NotificationPublisherReceiver posts only when this extra is non-zero, and it uses 99 as
        // the id of the notification it shows.
        intent.putExtra("notification-id", NOTIFICATION_ID);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Timber.w("AlarmManager null");
            return;
        }
        // The alarm repeats every 86,400,000 ms from the first trigger and wakes the device. Since
        // Android 4.4, repeating alarms are inexact, so delivery may drift from 16:00.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeAlarm, millisInOneDay, pendingIntent);
    }

    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same string serves as both the channel id and its user-visible name, and both
            // receivers build their notifications with it.
            String nameChannel = "com.quavebex.corp.msc15.UpdateChannelId";
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            NotificationChannel channel =
                    new NotificationChannel(nameChannel, nameChannel, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager == null) {
                Timber.w("NotificationManager null");
                return;
            }
            // Creating a channel that already exists is allowed, and it does not change the
            // importance already set for that channel.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void launchNotification(Context context, int notificationId, Notification notification) {
        Timber.d("UpdateNotifier.launchNotification", new Object[0]);
        // Posting with an id that is already shown replaces that notification. This is how the
        // sync progress notification takes the reminder's place.
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    public static void cancelNotification(Context context, int notificationId) {
        Timber.d("UpdateNotifier.cancelNotification", new Object[0]);
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

}
