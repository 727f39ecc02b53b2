package com.quavebex.corp.msc15.location.escuchadores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.SyncRunner2;
import com.quavebex.util.DozeAlarmScheduler;

/**
 * Recibe la alarma del servicio de localizacion y vuelve a lanzar las tareas programadas.
 */
public class bcrAlarmSrvLocation extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The syncs below wait for the server: they run off the main thread, as a long broadcast may.
        final PendingResult pending = goAsync();
        new Thread(() -> { try {
        // There is no catch here, so an exception from any step ends the thread and skips every
        // later step, including runPendingSync.
        appPedidos app = (appPedidos) context.getApplicationContext();
        SyncRunner syncRunner = new SyncRunner(context);
        syncRunner.syncLocationService();
        syncRunner.sendCoordinates();
        syncRunner.syncGeolocation();
        AppComponents.location.startLocationService(context);
        DozeAlarmScheduler.getInstance(context).restartDozeAlarm();

        SyncRunner2 syncRunner2 = new SyncRunner2(context);
        syncRunner2.runPendingSync();
        } finally { pending.finish(); } }).start();
    }
}
