package com.quavebex.corp.orders;

import android.content.Context;
import android.content.Intent;

/**
 * Each method sends an action-only broadcast with no extras. Receivers must register these exact
 * action strings to get the refresh.
 */
public class BroadcastSender {

    public void sendPrincipalRefresh(Context context) {
        Intent intent = new Intent();
        intent.setAction("brcPrincipalRefrescaContador");
        context.sendBroadcast(intent);
    }
    public void sendMonitoreoRefresh(Context context) {
        Intent intent = new Intent();
        intent.setAction("brcMonitoreoRefrescaLista");
        context.sendBroadcast(intent);
    }

    public void sendModuloRefresh(Context context) {
        Intent intent = new Intent();
        intent.setAction("brcModuloRefrescaLista");
        context.sendBroadcast(intent);
    }

    public void sendChatRefresh(Context context) {
        Intent intent = new Intent();
        intent.setAction("brcChatRefrescaContactos");
        context.sendBroadcast(intent);
    }
}
