/*
 * Handles a device shutdown broadcast while holding a wake lock. When scheduling is enabled, it
 * reports a DeviceOff location event, and it also calls the application's shutdown hook if the
 * schedule check passes.
 */
package com.quavebex.corp.msc15.location.escuchadores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.location.LocationEventType;
import com.quavebex.util.MscUtils;

public class bcrApagar extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Records the method being entered in a shared static field that the application exposes.
        appPedidos.currentMethod = "bcrApagar.onReceive(Context context, Intent intent)";
        appPedidos app = (appPedidos) context.getApplicationContext();
        // Keeps the CPU awake for the event send; the finally block releases it even when a step
        // throws, and the null check covers a lock that was never acquired.
        PowerManager.WakeLock wl = MscUtils.acquireWakeLock(context.getApplicationContext());
        try {
            if (AppComponents.dialogs.checkScheduleEnabled(context.getApplicationContext(), true)) {
                AppComponents.location.sendLocationEvent(context, LocationEventType.DeviceOff, "");
                // The event is sent on the first check alone, but shutdown handling also needs
                // this second check, which is called with false.
                if (AppComponents.dialogs.checkSchedule(context, false))
                    app.onDeviceShutdown();
            }
        } catch (Exception e) {
            // Exceptions are not rethrown; the error reporter is only reset.
            AppComponents.errorReporter.reset();
        } finally {
            if (wl != null) {
                wl.release();
            }
        }
    }
}
