/*
 * Reacts to Wi-Fi, connectivity, time-change and location-provider broadcasts. It compares the
 * current device state with flags stored through GeoPreferences and, only when the state has
 * changed, sends a location event and plays the configured sound or vibration. onReceive stores
 * the app, context and preferences in static fields that the static tasks, notifyStateChange and
 * ConnectivityThread read later, so every broadcast refreshes them before any work starts. Network
 * changes start a task that tracks the Wi-Fi or data flag, and a thread that records the
 * connection state and may schedule a delayed restart of the Firebase references.
 */
package com.quavebex.corp.msc15.location;

import timber.log.Timber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.LogCategory;

public class ConnectivityReceiver extends BroadcastReceiver {
	/**
	 * Static so that the static task classes and notifyStateChange can reach it; each onReceive
	 * replaces it with a new instance.
	 */
	private static GeoPreferences geoPreferences;
	private static Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	private static appPedidos app;
	/**
	 * Bound to the looper of the thread that constructs the receiver; scheduleSync posts its
	 * delayed runnable here.
	 */
	final Handler handler = new Handler();
	Runnable syncRunnable;

	@Override
	public void onReceive(Context contexto, Intent intent) {
		if (intent != null) {
			app = (appPedidos) contexto.getApplicationContext();
			context = contexto;
			geoPreferences = new GeoPreferences(contexto.getApplicationContext());

			String action = intent.getAction();
			appPedidos.currentMethod="CnnRcv.DbNtn";

			// Overwrites the context set above with the application context, which the background
			// tasks keep using after onReceive returns.
			context = contexto.getApplicationContext();
			if(action != null) {
				// Each network action pairs a flag task with a ConnectivityThread: the task tracks
				// Wi-Fi or data on/off, and the thread tracks the overall connection state.
				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					new WifiStateTask().execute();
					new ConnectivityThread(app).start();
				}

				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					new MobileDataTask().execute();
					new ConnectivityThread(app).start();
				}

				if (action.equals("android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE")) {
					new MobileDataTask().execute();
					new ConnectivityThread(app).start();
				}

				// Sends DatetimeAlter, plays the configured notice, then rebroadcasts the change
				// under the action "changeDateTime".
				if (action.equals(Intent.ACTION_TIME_CHANGED)) {
					notifyStateChange(LocationEventType.DatetimeAlter);
					
					// se debe notificar que la fecha y hora cambio
					geoPreferences.notifyEvent(context, ConnectionEvent.ChangeDateTime);
					
					
					Intent intentSendNotificationTimeChange = new Intent("changeDateTime");
                    app.sendBroadcast(intentSendNotificationTimeChange);
				}

				// Acts only when the provider disagrees with the stored GpsActive flag. If the
				// flag is true and GPS is now off, it sends GPSOff, stores false and shows the GPS
				// dialog while the schedule is active. A repeated broadcast with no change does
				// nothing.
				if(action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
					LocationManager locationManager = (LocationManager) app.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);


					// si el gps fue deshabilitado, se debe indicar
					if(locationManager != null && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && geoPreferences.isGpsActive()) ) {
						notifyStateChange(LocationEventType.GPSOff);
						geoPreferences.setGpsActive(false);                 
						geoPreferences.notifyEvent(context, ConnectionEvent.GpsOff);


						// si esta el horario activo se debe notificar
						if(geoPreferences.isScheduleActive() ) {
							AppComponents.dialogs.showGpsDialog(context.getApplicationContext());
						}

					// si el gps cambio el estado activo, se debe indicar
					} else if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !geoPreferences.isGpsActive() ) {
						notifyStateChange(LocationEventType.GPSOn);
						geoPreferences.setGpsActive(true);                 
						geoPreferences.notifyEvent(context, ConnectionEvent.GpsOn);
						

						// si esta el horario activo se debe notificar
						if(geoPreferences.isScheduleActive() ) {
							AppComponents.dialogs.closeGpsDialog(context);
						}
					}

				}
			}
			
			// Keeps prefs and editor bound to the message-sync file that isSyncing and setSyncing
			// use.
			prefs = contexto.getSharedPreferences("SincronizacionMensajesFB", contexto.MODE_PRIVATE);
			editor = prefs.edit();
		}
	}

	/**
	 * Reads the static context, so onReceive must have run first; the third argument is passed as
	 * an empty string.
	 */
	private static void notifyStateChange(LocationEventType event) {
		AppComponents.location.sendLocationEvent(context, event, "");
	}

	/**
	 * The persisted SyncMensajesBC flag allows one pending restart at a time. If it is false, this
	 * sets it true and posts the runnable, which clears it after the restart or after an
	 * exception. If it is true, this only logs.
	 */
	private void scheduleSync(final Context context){
		prefs = context.getSharedPreferences("SincronizacionMensajesFB", context.MODE_PRIVATE);
		editor = prefs.edit();

		Timber.d("Valor devuelto en los Shared Preferences: %s", isSyncing());
		if (!isSyncing ()) {
			setSyncing(true);
			syncRunnable = new Runnable() {
				public void run() {
					Timber.i("Tarea en ejecucion");
					try{

						Timber.i("Reiniciando las referencias de Firebase");

						final int id = app.getCurrentUser().getId();
						app.restartFirebaseReferences(id);

						Timber.i("Fin Sincronización");
						setSyncing(false);

					}catch (Exception ex){
						Timber.e(ex);
						setSyncing(false);
					}
				}
			};

			// Runs the restart 10000 ms (ten seconds) later on the handler's thread.
			handler.postDelayed(syncRunnable, 10000);
			Timber.i("Runnable.run");
		} else {
			Timber.i("Ya se encuentra sincronizando los mensajes");
		}
	}

	/**
	 * Returns false when the key has never been written.
	 */
	public boolean isSyncing () {
		return prefs.getBoolean ("SyncMensajesBC", false);
	}

	public void setSyncing (boolean sync) {
		editor.putBoolean("SyncMensajesBC", sync);
		// commit writes the change to storage before returning.
		editor.commit();
	}

	/**
	 * Tracks Wi-Fi as 0 or 1 under EstadoWifi and acts only when that value flips. If Wi-Fi is
	 * active and 0 is stored, it stores 1, sends WiFiOn and plays WifiEnabled; if 1 is already
	 * stored, it does nothing.
	 */
	private static class WifiStateTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			appPedidos.currentMethod="CnnRcv.ChgActWf.dnBck";
			if(AppComponents.network.isWifiActive(context)) {
				if(geoPreferences.prefs.getInt("EstadoWifi", 0)==0) {
					geoPreferences.editor.putInt("EstadoWifi", 1);
					geoPreferences.editor.commit();
					
					notifyStateChange(LocationEventType.WiFiOn);

					geoPreferences.notifyEvent(context, ConnectionEvent.WifiEnabled);                 
				}
			} else {
				if(geoPreferences.prefs.getInt("EstadoWifi", 0)==1) {
					geoPreferences.editor.putInt("EstadoWifi", 0);
					geoPreferences.editor.commit();
					
					notifyStateChange(LocationEventType.WiFiOff);
					geoPreferences.notifyEvent(context, ConnectionEvent.WifiDisable);                 
				}
			}
			return null;
		}
	}

	/**
	 * Applies the same flip logic to mobile data under EstadoMobile, testing
	 * connected-or-connecting instead of Wi-Fi.
	 */
	private static class MobileDataTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			appPedidos.currentMethod="CnnRcv.ChgActMb.dnBck";
			
			if(AppComponents.network.isNetworkConnectedOrConnecting(context)) {
				if(geoPreferences.prefs.getInt("EstadoMobile", 0)==0) {
					geoPreferences.editor.putInt("EstadoMobile", 1);
					geoPreferences.editor.commit();
					
					notifyStateChange(LocationEventType.DataOn);

					geoPreferences.notifyEvent(context, ConnectionEvent.DataEnabled);                 
				}
			} else {
				if(geoPreferences.prefs.getInt("EstadoMobile", 0)==1) {
					geoPreferences.editor.putInt("EstadoMobile", 0);
					geoPreferences.editor.commit();
					
					notifyStateChange(LocationEventType.DataOff);

					geoPreferences.notifyEvent(context, ConnectionEvent.DataDisable);                 
				}
			}
			return null;
		}
	}
	
	/**
	 * Define el proceso de validación del estado de la conectividad
	 *
	 */
	private class ConnectivityThread extends Thread {

		private Context context;

		public ConnectivityThread(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			if(AppComponents.network.isNetworkAvailable(context)) {
				
				// Locking on the class makes reading, comparing and writing the connection state
				// one step. Without it, threads from back-to-back broadcasts could both see the
				// old value and both schedule a sync.
				synchronized (ConnectivityReceiver.class) {
				if(AppComponents.network.isNetworkConnectedOrConnecting(context)) {
					// The state is 2 when connected or connecting, and 1 when a network is
					// available but not connected. For example, a stored 1 that turns connected
					// becomes 2 and schedules a sync.
					if(geoPreferences.getConnectionState() != 2) {
						geoPreferences.setConnectionState(2);
						scheduleSync(context);
					}
				} else{
					if(geoPreferences.getConnectionState() != 1) {
						geoPreferences.setConnectionState(1);
						scheduleSync(context);
					}
				}
				}

				// si hay un arranque pendiente, se reanuda el envio de la posicion
				if(geoPreferences != null && geoPreferences.prefs.getBoolean("CurrentBoot", false) ) {
					// limpiar el indicador para que se notifique una sola vez
					geoPreferences.setCurrentBoot(false);
					// Pending coordinates are sent from this background thread, and only while a
					// network is available.
					LogCategory.GEO_TRACKING.log("CnnRcv.ChgSttThr.run.sndLct");
					app.getCoordinateStore().sendPendingCoordinates(context);
				}
			} else {
				// Resets the state to 0 without scheduling a sync, so the next check that finds a
				// network available always counts as a change.
				geoPreferences.setConnectionState(0);
			}
		}
	}
}
