/*
 * Runs one targeted sync chosen by the int extra "tipo". It returns early without network, without
 * extras, or with an empty IMEI. Otherwise it maps the code to a SyncType, runs the matching
 * branch, and broadcasts a refresh. Most branches are skipped while the related static appPedidos
 * sending flag is set.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.appPedidos;

import app.sync.remote.SurveySyncService;

public class itServInfoSincroniza extends IntentService {

	public itServInfoSincroniza(){
		super("sitServInfoSincronizaerv");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
        appPedidos.currentMethod = "itServInfoSincroniza.onHandleIntent(Intent intent)";

		int codigoSincronizar;
		SyncRunner syncRunner;
		appPedidos app;

		if (!AppComponents.network.isNetworkAvailable(getApplicationContext()))
		{
			return;
		}

		Bundle extras = intent.getExtras();

		if (extras == null) {
			return;
		}

		syncRunner = new SyncRunner(getApplicationContext());
		app = (appPedidos) getApplicationContext();

		String sCelular = AppComponents.device.getImei(app);

		if (TextUtils.isEmpty(sCelular))
		{
			AppComponents.sync.reportImeiProblem(app.getApplicationContext());
			return;
		}

		// A missing "tipo" reads as 0, and 0 selects a type only if some SyncType has code 0.
		codigoSincronizar = extras.getInt("tipo");
		SyncType syncType = SyncType.SendActividades;

		// The loop does not break, so if two types share a code the last one wins; with no match,
		// SendActividades stays selected.
		for (SyncType senType : SyncType.values())
		{
			if (senType.getCode() == codigoSincronizar)
				syncType = senType;
		}

		// Cases are keyed on ordinal, so reordering the SyncType constants changes which branch
		// runs for a given type.
		switch (syncType.ordinal())
		{
		case 0:
			if (!appPedidos.sendingData)
			{
				syncRunner.syncActivities();
			}
			break;
		case 1:
			if (!appPedidos.sendingChat)
			{
				syncRunner.syncReceivables();
			}
			break;
		case 2:
			syncRunner.syncCheckInRoutes();
			break;
		case 3:
			if (!appPedidos.sendingReports)
			{
				syncRunner.sendAccounts();
				syncRunner.syncAccountRecords(1);
			}
			break;
		case 4:
			if (!appPedidos.sendingData)
				AppComponents.sync.sendEmails(app.getCurrentUser().getId(), getApplicationContext());					
			break;
		case 5:
			if (!appPedidos.sendingSurveys)
			{
				SurveySyncService surveySyncService = app.getSurveySyncService();
				Context context = getApplicationContext();
				Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				surveySyncService.sendPendingSurveys(context, false, 0);				
			}
			break;
		case 6:
			syncRunner.sendGeofence();
			break;
		case 7:
			if (!appPedidos.sendingData)
			{
                AppComponents.sync.sendCalls(app.getCurrentUser().getId(), getApplicationContext());
			}
			break;
		case 8:
			syncRunner.syncSupervisorMonitoring();
			syncRunner.sendSupervisorMonitoring();
			break;
		case 9:
			syncRunner.generateMonitoringQuestions();
			break;
		case 10:
		    // A missing "idsupervisado" extra is read as 0.
		    app.getSupervisor().sendPregunta(getApplicationContext(), app.getCurrentUser().getId(), extras.getInt("idsupervisado"));
			break;
		case 11:
			if (!appPedidos.sendingComments)
			{
				syncRunner.syncOrders();
			}
			break;
		case 12:
			if (!appPedidos.sendingDocuments)
			{
				AppComponents.dialogs.syncProducts(app,syncRunner);
			}
			break;
		case 13:
			if (!appPedidos.sendingInventory)
			{
				syncRunner.syncTasks();
			}
			break;
		case 14:
			if (!appPedidos.sendingData)
			{
                AppComponents.sync.sendAppointments(app.getCurrentUser().getId(), getApplicationContext());
			}
			break;
		default:
			break;		
		}

		// Sent after every branch, including the default, once the early guards have passed.
		AppComponents.broadcasts.sendPrincipalRefresh(getApplicationContext());
	}
}
