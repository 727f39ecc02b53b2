/*
 * Runs one full sync pass. It exits after reporting when the IMEI is empty, holds a wake lock for
 * the rest, refreshes app data, and runs the sync steps in a fixed order only while a session is
 * active. After that it calls onSyncFinished, may run a version check, and broadcasts a refresh.
 * Any exception skips the remaining steps and is logged, and the finally block releases the wake
 * lock.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import timber.log.Timber;

public class ItServSincronizaTodo extends IntentService {

	public ItServSincronizaTodo(){
		super("ItServSincronizaTodo");
	}
	@Override
	protected void onHandleIntent(Intent intent) {

		SyncRunner syncRunner;
		appPedidos app =  (appPedidos) getApplicationContext();
        String sCelular = AppComponents.device.getImei(app);

		if (TextUtils.isEmpty(sCelular))
		{
			AppComponents.sync.reportImeiProblem(app.getApplicationContext());
			return;
		}

		// Acquired after the IMEI check, so the early return has no lock to release.
		PowerManager.WakeLock wakeLock = MscUtils.acquireWakeLock(getApplicationContext());

		syncRunner = new SyncRunner(app);
		
		try
		{
			Timber.d("Iniciando",new Object[0]);

			app.refreshData();

			if (app.isSessionActive())
			{
				syncRunner.reloadSections();
				syncRunner.sendAppLogs();

				// This preference sets when the version check runs: true runs it here, only with
				// an active session; false runs it after onSyncFinished, whatever the session
				// state.
				if(AppComponents.dialogs.getBooleanPref(getApplicationContext(), getResources().getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO))) {
					syncRunner.updateVersionCheck();
				}

				syncRunner.syncConsumption();
				syncRunner.sendInstallHistory();
				syncRunner.syncClientFiles();
				syncRunner.sendDeviceLogs();
				syncRunner.syncLabels();
				syncRunner.syncRouteCheck();
				syncRunner.syncAccounts();
				syncRunner.syncAccountRecords(1);
				syncRunner.syncActivities();
				syncRunner.syncTasks();
				syncRunner.syncForms();

				syncRunner.syncAlerts(120L);

				syncRunner.syncPhotos();
				syncRunner.syncCheckInOut();
				syncRunner.syncCheckInRoutes();
				syncRunner.syncChats();
				syncRunner.syncWarehouses();
				// Products are synced through the dialogs helper, which is given this runner.
				AppComponents.dialogs.syncProducts(app,syncRunner);
				syncRunner.syncDiscountCatalog();
				syncRunner.syncOrders();
				syncRunner.syncOrderTotals();
				syncRunner.syncPriceList();
				syncRunner.syncReceivables();
				syncRunner.syncBranches();
				syncRunner.syncProductDiscounts();

				// Location schedules, coordinates and geolocation routes are synced only when the
				// sections include Geolocalizacion.
				if(syncRunner.enabledSections.contains(Section.Geolocalizacion))
				{
					syncRunner.syncLocationService();
					syncRunner.sendCoordinates();
					syncRunner.syncGeolocation();
				}

				syncRunner.syncGeofenceModule();
				syncRunner.sendGeofence();
				syncRunner.syncMetas();
				syncRunner.syncKpiTargets();

				syncRunner.syncSupervisorMonitoring();
				syncRunner.sendSupervisorMonitoring();

				syncRunner.syncUsage();
				syncRunner.closeUsage();
				syncRunner.syncMileage();
			}

			// Runs even when no session is active, but not when an earlier step threw.
			app.onSyncFinished();
			if(!AppComponents.dialogs.getBooleanPref(getApplicationContext(), getResources().getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO))) {
				syncRunner.updateVersionCheck();
			}
			
			Timber.d("Finalizando",new Object[0]);

			// Tells the main screen to refresh once the whole pass has succeeded.
			AppComponents.broadcasts.sendPrincipalRefresh(this);
		} 
		catch (Exception e) 
		{
			Timber.e(e);
		} 
		finally{
			if (wakeLock != null) wakeLock.release();
		}
	}

}
