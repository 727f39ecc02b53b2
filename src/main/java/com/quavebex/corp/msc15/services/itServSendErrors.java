/*
 * Sends stored errors through the sync helper on the worker thread.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

public class itServSendErrors extends IntentService {
	
	public itServSendErrors(){
		super("itServSendErrors");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {	
		
		appPedidos.currentMethod = "itServSendErrors.onHandleIntent(Intent intent)";

		AppComponents.sync.sendErrors(getApplicationContext());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		super.onStartCommand(intent, flags, startId);
	    // START_REDELIVER_INTENT has the system deliver the intent again if the process dies
	    // before the work completes.
	    return START_REDELIVER_INTENT;
	}
}
