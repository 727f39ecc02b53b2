/*
 * Records a login or logout event taken from the "LogInOut" extra. When the network is available,
 * it then uploads the stored rows one by one, deleting each row after the server accepts it.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import app.db.LogInOutDao;
import app.sync.remote.ServerSyncTask;

import timber.log.Timber;

public class itsrvInicioCierreSesion extends IntentService {

	appPedidos app;
	
	public itsrvInicioCierreSesion(){
		super("itsrvInicioCierreSesion");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
	    appPedidos.currentMethod = "itsrvInicioCierreSesion.onHandleIntent(Intent intent)";
	    
		try 
		{
			app = (appPedidos) getApplication();

				LogInOutDao sqLite = app.getLogInOutDao();
				ServerSyncTask serSyncTask = new ServerSyncTask(app);
				
				// A missing extras bundle throws here, and the exception is caught and logged
				// below.
				sqLite.insertLogInOut(app.getCurrentUser().getId(), AppComponents.dialogs.getLocalDate(), intent.getExtras().getInt("LogInOut"));
	
				Timber.d(String.valueOf(intent.getExtras().getInt("LogInOut")),new Object[0]);
				
				if (AppComponents.network.isNetworkAvailable(getApplicationContext())) {			
					Cursor cur = sqLite.queryLogInOuts("Select * from LOGINOUT");
								
					if (cur.moveToFirst()) {
						do {
							// Sends columns 1 to 3 and deletes by the id in column 0; the first
							// refusal stops the loop, so that row and later ones stay stored for
							// the next run.
							if (serSyncTask.logInOut(cur.getInt(1), cur.getString(2), cur.getInt(3))) {
								sqLite.deleteLogInOut(cur.getInt(0));
							} else {
								break;
							}				
						}
						while (cur.moveToNext());
					}
					cur.close();
				}			
		} 
		catch (Exception e) 
		{		
			Timber.e(e);
		}		
	}
}
