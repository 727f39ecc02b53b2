/*
 * An alarm receiver that briefly wakes the screen and, at the low interruption level, schedules
 * itself again. Each call logs, and returns early while the device is charging. Otherwise it holds
 * a 60-second dim wake lock that turns the screen on when it is off. Then, on API 23 and up, it
 * re-arms an exact alarm aimed at this same receiver.
 */
package com.quavebex.corp.orders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.quavebex.corp.msc15.actions.InterruptionLevel;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

public class brcAlalmDozeApp extends BroadcastReceiver {
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Writes a log line only when the KEY_ACTIVE_LOG preference is true, with the tag prefixed by
     * the class name.
     */
    private void logEvent(String debugTag, String description, Context context) {
        if (AppComponents.dialogs.getBooleanPref(context, context.getString(R.string.KEY_ACTIVE_LOG))) {
            MscUtils.writeLog("brcAlalmDozeApp." + debugTag, description);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logEvent("onReceive", "", context);
        // Returning here also skips the re-arm below, so an alarm that fires while charging
        // schedules no next alarm.
        if(AppComponents.device.isCharging(context)) {
            logEvent("onReceive", "isCharging", context);
            return;
        }
        if(wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                boolean isScreenOn;
                // Up to API 20 the check uses isScreenOn; later versions use isInteractive.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = pm.isScreenOn();
                } else {
                    isScreenOn = pm.isInteractive();
                }
                logEvent("onReceive.isScreenOn", "screen active " + isScreenOn, context);
                if (!isScreenOn) {
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MSC: ScreenLock tag from AlarmListener");
                    wakeLock.acquire(60 * 1000L); // the device will be kept on for 60 seconds
                    logEvent("bcrAlarmDozeApp", "Screen Awoke", context);
                }
            }
        }
        // The lock is not released here: the 60 s timeout given to acquire releases it.
        // setExactAndAllowWhileIdle exists only from API 23, so older devices never re-arm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            InterruptionLevel level = InterruptionLevel.fromCode((int) AppComponents.dialogs.getDbLong(context, context.getString(R.string.KEY_TYPE_DOZEMODE)));
            if (level == InterruptionLevel.InterruptionLow) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (null != alarmManager) {
                    // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent
                    // each time. A new alarm therefore replaces any pending one instead of adding
                    // a second.
                    PendingIntent wakeUpIntent = PendingIntent.getBroadcast(context, 20188, new Intent(context, brcAlalmDozeApp.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The delay is the level's value in minutes, converted to milliseconds. For
                    // example, a value of 15 gives 15 * 60 * 1000 = 900000 ms from now.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (InterruptionLevel.fromCode((int) AppComponents.dialogs.getDbLong(context, context.getString(R.string.KEY_TYPE_DOZEMODE))).getValue() * 60 * 1000), wakeUpIntent);
                }
            }
        }
    }
}
