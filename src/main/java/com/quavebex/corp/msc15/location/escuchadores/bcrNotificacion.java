/*
 * Turns a notification broadcast into an activity launch that carries the notification's extras.
 * If the application reports it is running, frmPrincipal is started directly. Otherwise the app is
 * started from scratch through frmSplash, sent as a launcher-style MAIN intent. Both paths build
 * their extras the same way, from the received intent, through moveModuleExtras.
 */
package com.quavebex.corp.msc15.location.escuchadores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmPrincipal;
import com.quavebex.corp.orders.frmSplash;

/*
Receives a notification and opens the app with the notification data.
 */
public class bcrNotificacion extends BroadcastReceiver {

    /**
     * Reassigned on every broadcast; it is only read within the same onReceive.
     */
    private appPedidos app;

    @Override
    public void onReceive(Context context, Intent intent) {

        appPedidos.currentMethod = "bcrNotificacion.onReceive(Context context, Intent intent)";
        // This pause only happens when a debugger is already attached, so normal runs go straight
        // on.
        if (android.os.Debug.isDebuggerConnected())
            android.os.Debug.waitForDebugger();
        // if the app is running open frmPrincipal with the notification data.
        app = (appPedidos) context.getApplicationContext();
        if (app.isAppRunning()) {
            Intent i = new Intent(context, frmPrincipal.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing frmPrincipal at the top of its task
            // instead of stacking a new copy, and NEW_TASK is required when starting from a
            // receiver context.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extra = new Bundle();
            // The received intent and an empty bundle are passed in, and whatever the bundle holds
            // afterwards becomes the launch extras.
            AppComponents.dialogs.moveModuleExtras(intent, extra);
            i.putExtras(extra);
            context.startActivity(i);
        } else {
            // the app is not running, launch it through frmSplash
            Intent ia = new Intent(context, frmSplash.class);
            ia.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extra = new Bundle();
            AppComponents.dialogs.moveModuleExtras(intent, extra);
            ia.putExtras(extra);
            // Adding the LAUNCHER category and the MAIN action makes this start match the one from
            // the home screen icon.
            ia.addCategory(Intent.CATEGORY_LAUNCHER);
            ia.setAction(Intent.ACTION_MAIN);
            context.startActivity(ia);
        }
    }
}
