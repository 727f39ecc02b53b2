/*
 * Passes each intent on to the application's handleDozeMode on the worker thread; the intent's
 * contents are not read.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;

import com.quavebex.corp.orders.appPedidos;

public class servDozeApp extends IntentService {

    public servDozeApp(){
        super("servDozeApp");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ((appPedidos) getApplicationContext()).handleDozeMode();
    }
}
