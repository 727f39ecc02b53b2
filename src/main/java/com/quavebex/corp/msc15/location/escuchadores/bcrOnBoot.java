/*
 * Handles the device boot broadcast. It reports a DeviceOn location event only when scheduling is
 * enabled, then always calls the application's boot hook.
 */
package com.quavebex.corp.msc15.location.escuchadores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.location.LocationEventType;

public class bcrOnBoot extends BroadcastReceiver {

    /**
     * Reassigned on every broadcast.
     */
    appPedidos app;

    @Override
    public void onReceive(Context context, Intent intent) {
        appPedidos.currentMethod = "bcrOnBoot.onReceive(Context context, Intent intent)";
        try {
            app = (appPedidos) context.getApplicationContext();
            if (AppComponents.dialogs.checkScheduleEnabled(context.getApplicationContext(), true)) {
                AppComponents.location.sendLocationEvent(app, LocationEventType.DeviceOn, "");
            }
            // This runs whether or not the schedule check passed.
            app.onDeviceBoot();
        } catch (Exception e) {
            // Any exception from the check, the event or the boot hook is swallowed after
            // resetting the error reporter.
            AppComponents.errorReporter.reset();
        }
    }//onReceive
}
