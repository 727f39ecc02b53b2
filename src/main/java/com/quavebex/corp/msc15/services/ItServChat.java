/*
 * Asks the chat DAO to send pending chat messages on the worker thread; any exception is logged
 * through Timber and the intent ends without rethrowing.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;

import com.quavebex.corp.orders.appPedidos;

import timber.log.Timber;

public class ItServChat  extends IntentService {
	
	appPedidos app;

	public ItServChat(){
		super("ItServChat");
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    appPedidos.currentMethod = "ItServChat.onHandleIntent(Intent intent)";
	    
		app = (appPedidos) getApplicationContext();
		try 
		{
			app.getChatDao().sendPending();
		} 
		catch (Exception e) 
		{
			Timber.e(e);
		}
	}

}
