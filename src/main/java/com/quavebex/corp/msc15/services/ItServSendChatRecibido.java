/*
 * Reports received chat messages for the current user. It first checks the device IMEI; when the
 * IMEI is empty, only the IMEI problem is reported.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Debug;
import android.text.TextUtils;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import timber.log.Timber;

public class ItServSendChatRecibido extends IntentService {

	public ItServSendChatRecibido(){
		super("ItServSendChatRecibido");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		try 
		{
			if (Debug.isDebuggerConnected()) {
		        Debug.waitForDebugger();
		    }

			appPedidos app = (appPedidos) getApplicationContext();			
	        String sCelular = AppComponents.device.getImei(app);	        

			if (TextUtils.isEmpty(sCelular))
			{
				AppComponents.sync.reportImeiProblem(app.getApplicationContext());
			}
			else
			{
				// Reads the received messages from the chat DAO and passes them with the user id
				// to the chat sync.
				app.getChatSync().sendReceived(app.getCurrentUser().getId(), app.getChatDao().getReceivedMessages(), getApplicationContext());
			}							

		} 
		catch (Exception e) 
		{
			Timber.e(e);
		}
	
	}

}
