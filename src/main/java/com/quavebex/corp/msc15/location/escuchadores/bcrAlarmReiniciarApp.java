/*
 * Handles an alarm by restoring session state and reopening the main screen. It reads the current
 * user from the application object, fetches the route parameters keyed by that user's type, and
 * stores them as the current route. It then starts frmPrincipal with the user's fields and the
 * route notes as extras.
 */
package com.quavebex.corp.msc15.location.escuchadores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.records.ContactRecord;
import app.records.RouteRecord;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmPrincipal;

/**
 * Recibe la alarma y vuelve a abrir la pantalla principal con los datos del usuario actual.
 */
public class bcrAlarmReiniciarApp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            appPedidos app = (appPedidos) context.getApplicationContext();
            ContactRecord contadoractual = app.getCurrentUser();
            RouteRecord rutaesperada = app.getParameterStore().getParams(contadoractual.getType());
            app.setCurrentRoute(rutaesperada);

            Intent lanzarpedido = new Intent(context, frmPrincipal.class);
            String notas = rutaesperada.getNotes();
            Bundle extras = new Bundle();
            extras.putInt("idu", contadoractual.getId());
            extras.putInt("ide", contadoractual.getType());
            extras.putString("user", contadoractual.getName());
            extras.putString("pass", contadoractual.getPhone());
            extras.putString("nomc", contadoractual.getEmail());
            extras.putString("mnd", notas);
            extras.putInt("ida", contadoractual.getState());
            extras.putInt("idp", contadoractual.getPriority());
            lanzarpedido.putExtras(extras);

            // The receiver's context is not an activity, so the launch needs
            // FLAG_ACTIVITY_NEW_TASK to be allowed.
            lanzarpedido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lanzarpedido);
        } catch (Exception ex) {
            // Any failure, such as getCurrentUser returning null so that getType throws, is shown
            // as a long toast with the exception text, and no activity starts.
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }//onReceive
}//bcrAlarmReiniciarApp
