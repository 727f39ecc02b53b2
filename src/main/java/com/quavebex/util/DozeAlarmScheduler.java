/*
 * Arms and cancels two alarms that broadcast to the app's receivers. One is a recurring or exact
 * wake-up to brcAlalmDozeApp whose period comes from the stored interruption level. The other is a
 * one-off restart broadcast two seconds ahead. A single lazily created instance keeps the context
 * from the first getInstance call and serves every later caller. restartDozeAlarm cancels and then
 * re-arms, and initDozeAlarm also cancels before arming, so calling either again replaces the
 * earlier schedule.
 */
package com.quavebex.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.InterruptionLevel;
import com.quavebex.corp.orders.brcAlalmDozeApp;
import com.quavebex.corp.msc15.location.escuchadores.bcrAlarmReiniciarApp;

import corp.msc.pro.R;

import java.util.Calendar;

import timber.log.Timber;

public class DozeAlarmScheduler {
    /**
     * volatile lets the double-checked lock in getInstance see a fully built instance from any
     * thread.
     */
    private static volatile DozeAlarmScheduler instance = null;
    /**
     * Only the first caller's context is kept; contexts passed to later getInstance calls are
     * ignored.
     */
    private Context context;
    
    
    public static DozeAlarmScheduler getInstance(Context context) {
        if (instance == null) {
            synchronized (DozeAlarmScheduler.class) {
                if (instance == null) {
                    instance = new DozeAlarmScheduler(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Throws once getInstance has stored an instance; a direct call before that builds an object
     * that getInstance does not keep.
     */
    public DozeAlarmScheduler(Context context) {
        // Protect from instantiate by reflection by throwing runtime exception
        if (instance != null) {
            throw new RuntimeException("Please use method getInstance");
        } else {
            this.context = context;
        }
    }
    
    private void cancelDozeAlarm(){
        Timber.i("cancelAlarmDozeApp");
        try {
            
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, brcAlalmDozeApp.class);
            // Request code 20188 and the flags must match initDozeAlarm and brcAlalmDozeApp, or
            // cancel will not find the armed PendingIntent.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 20188, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (alarmMgr != null) {
                alarmMgr.cancel(alarmIntent);
            }
        }
        catch (Exception e) {
            Timber.e(e);
        }
    }
    
    public void scheduleRestartAlarm() {
        Intent uIntent = new Intent(context, bcrAlarmReiniciarApp.class);
        // Request code 0 with the same flags, so repeated calls reuse the same PendingIntent and
        // replace the earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, uIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm is set two seconds from now with RTC_WAKEUP, so it fires even while the device
        // sleeps.
        calendar.add(Calendar.SECOND, 2);
        if (manager != null) {
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        }
    }
    
    public void restartDozeAlarm(){
        Timber.i("restartAlarmDozeApp");
        cancelDozeAlarm();
        initDozeAlarm();
    }
    
    public void initDozeAlarm(){
        Timber.i("initAlarmDozeApp");
        try {
            // The value is kept as a long in the named numeric store (getDbLong) and narrowed to int
            // before the level lookup.
            InterruptionLevel interruption = InterruptionLevel.fromCode((int) AppComponents.dialogs.getDbLong(context, context.getString(R.string.KEY_TYPE_DOZEMODE)));
    
            // This level turns the alarm off: any armed one is cancelled and nothing new is set.
            if(interruption.equals(InterruptionLevel.NotInterruption)){
                cancelDozeAlarm();
                return;
            }
            
            // Example: a level value of 15 gives 15 * 60 * 1000 = 900000 ms.
            long interval = interruption.getValue() * 60 * 1000; // minutes to milliseconds
            
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, brcAlalmDozeApp.class);
            if (alarmMgr != null) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 20188, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Cancelling first clears a repeating alarm left from a different level before the
                // new one is set.
                alarmMgr.cancel(alarmIntent);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        interruption == InterruptionLevel.InterruptionLow) {
                    // On API 23 and later the low level uses a single exact alarm that may fire
                    // during Doze. It does not repeat, so the next one must be armed by another
                    // initDozeAlarm or restartDozeAlarm call. All other levels repeat every
                    // interval, starting immediately.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
                }
                else {
                    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, alarmIntent);
                }
            }
        }
        catch (Exception e) {
            // Any failure here is only logged; callers get no signal that arming failed.
            Timber.e(e);
        }
    }
    
}
