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
        String sCelular = app.getPhoneNumber();

		// With no phone number the service returns before the wake lock is taken, so there is
		// nothing to release.
		if (TextUtils.isEmpty(sCelular))
		{
			AppComponents.SyncHelper.requestPhoneNumber(app.getApplicationContext());
			return;
		}

		// Held for the whole sync and released in finally, even when a step throws. It may be
		// null.
		PowerManager.WakeLock wakeLock = MscUtils.acquireWakeLock(getApplicationContext());

		syncRunner = new SyncRunner(app);
		
		try
		{
			Timber.d("Iniciando",new Object[0]);

			app.getConfigManager().refresh(getApplicationContext());

			// Without an active session only the config refresh, onSyncFinished, the version check
			// and the completion notice run.
			if (app.isSessionActive())
			{
				syncRunner.downloadConfiguration();
				syncRunner.downloadUserData();

				// When this preference is true the version check runs here, early. Otherwise it
				// runs once after onSyncFinished, so each sync checks at most once.
				if(AppComponents.AppUtils.getBooleanPreference(getApplicationContext(), getResources().getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO))) {
					syncRunner.checkNewVersion();
				}

				syncRunner.downloadClients();
				syncRunner.downloadProducts();
				syncRunner.downloadPriceLists();
				syncRunner.downloadStock();
				syncRunner.downloadCategories();
				syncRunner.downloadPromotions();
				syncRunner.downloadMessages();
				syncRunner.sendPendingItems(1);
				syncRunner.sendActivities();
				syncRunner.sendInventory();
				syncRunner.downloadDocumentTypes();

				syncRunner.downloadDocuments(120L);

				syncRunner.downloadSurveys();
				syncRunner.downloadModules();
				syncRunner.sendContacts();
				syncRunner.downloadSettings();
				syncRunner.downloadOrders();
				AppComponents.AppUtils.syncDocuments(app,syncRunner);
				syncRunner.downloadInvoices();
				syncRunner.sendSupervisedComments();
				syncRunner.downloadPayments();
				syncRunner.downloadRoutes();
				syncRunner.sendChat();
				syncRunner.downloadTasks();
				syncRunner.downloadNotices();

				// Geofences, visit points and geofence events are synced only when the sections
				// include Geolocalizacion.
				if(syncRunner.sections.contains(Section.Geolocalizacion))
				{
					syncRunner.downloadGeofences();
					syncRunner.downloadVisitPoints();
					syncRunner.sendGeofenceEvents();
				}

				syncRunner.downloadForms();
				syncRunner.sendLocations();
				syncRunner.downloadFiles();
				syncRunner.downloadAttachments();

				syncRunner.sendRegisters();
				syncRunner.sendRegisterFiles();

				syncRunner.downloadGoals();
				syncRunner.downloadIndicators();
				syncRunner.downloadCommissions();

				syncRunner.finishSync();
			}

			app.onSyncFinished();
			if(!AppComponents.AppUtils.getBooleanPreference(getApplicationContext(), getResources().getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO))) {
				syncRunner.checkNewVersion();
			}
			
			Timber.d("Finalizando",new Object[0]);

			AppComponents.AppUtils.notifySyncComplete(this);
		} 
		catch (Exception e) 
		{
			// A failing step skips all later steps, onSyncFinished and the completion notice.
			Timber.e(e);
		} 
		finally{
			if (wakeLock != null) wakeLock.release();
		}
	}

}
