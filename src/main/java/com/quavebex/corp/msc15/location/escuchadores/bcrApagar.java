package com.quavebex.corp.msc15.location.escuchadores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quavebex.corp.orders.AppSettings;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.location.LocationEventType;
import com.quavebex.util.MscUtils;

public class bcrApagar extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        appPedidos.currentMethod = "bcrApagar.onReceive(Context context, Intent intent)";
        appPedidos app = (appPedidos) context.getApplicationContext();
        // acquireWakeLock may return null, hence the null check in the finally block, which
        // releases the lock on every path.
        PowerManager.WakeLock wl = MscUtils.acquireWakeLock(context.getApplicationContext());
        try {
            // DeviceOff is logged whenever tracking is enabled; onDeviceShutdown runs only if
            // tracking is also active.
            if (AppSettings.SettingsReader.isTrackingEnabled(context.getApplicationContext(), true)) {
                AppSettings.Analytics.logEvent(context, LocationEventType.DeviceOff, "");
                if (AppSettings.SettingsReader.isTrackingActive(context))
                    app.onDeviceShutdown();
            }
        } catch (Exception e) {
            // Exceptions are swallowed here; only the error reporter is reset.
            AppSettings.errorReporter.reset();
        } finally {
            if (wl != null) {
                wl.release();
            }
        }
    }
}
