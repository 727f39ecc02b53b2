/*
 * Runs as a background service that connects a GoogleApiClient to the fused location provider and
 * requests high-accuracy updates. It rebroadcasts each accepted fix as a "LOCATION_FUSE_CHANGED"
 * intent, with the Location under "locationfused". onStartCommand builds and connects the client,
 * onConnected builds locationRequest and registers it, and onLocationChanged removes the updates
 * after one fix. A "CambiarCriteriaDefault" broadcast resets the interval from the parameter store
 * and requests again. onConnectionSuspended and onDestroy tear the request down, and a null
 * locationRequest tells onConnected to build a new one.
 */
package com.quavebex.corp.msc15.location.Logistica;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.location.GeoTimingSetting;
import com.quavebex.permission.PermissionManager;
import com.quavebex.util.MscUtils;

import timber.log.Timber;

public class srvLocationFused extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LocationListener {
	public GoogleApiClient apiClient;
	public FusedLocationProviderApi fusedApi = LocationServices.FusedLocationApi;
	public LocationRequest locationRequest;
	/**
	 * Set by onStartCommand from the intent extra, and recomputed in onConnected whenever a new
	 * request is built.
	 */
	private boolean useDefaultCriteria = false;

	private final BroadcastReceiver criteriaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction() != null) {
					String action = intent.getAction();
					switch (action) {
						case "CambiarCriteriaDefault":
							fusedApi.removeLocationUpdates(apiClient, srvLocationFused.this);
							appPedidos application = (appPedidos)getApplicationContext();
							// This GeoTimeCaptureLocation interval is used when the broadcast has
							// no "_id" extra. When the extra is present it is mapped through
							// fromCode, so an unknown id also ends up on GeoTimeCaptureLocation.
							long timeLocation = application.getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeCaptureLocation);

							if(intent.getExtras() != null &&
									intent.hasExtra("_id")) {
								timeLocation = ((appPedidos) getApplicationContext())
											   .getParameterStore()
											   .getIntervalMillis(GeoTimingSetting.fromCode(intent.getIntExtra("_id", (int) timeLocation)));
								locationRequest.setInterval(timeLocation);
								locationRequest.setFastestInterval(timeLocation);
							} else {
								locationRequest.setInterval(timeLocation);
								locationRequest.setFastestInterval(timeLocation);
							}

							// Requests made here always use a 10 m minimum displacement, even when
							// onConnected chose the zero-displacement default criteria.
							locationRequest.setSmallestDisplacement(10.0F);

							// If either permission is missing, the updates removed above are not
							// requested again.
							if ((PermissionManager.getInstance(srvLocationFused.this).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) &&
									(PermissionManager.getInstance(srvLocationFused.this).isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))) {
									fusedApi.requestLocationUpdates(apiClient, locationRequest, srvLocationFused.this);
							}
							break;
					}
				}
			} catch (Exception e){
				// Exceptions, for example when no connection has built locationRequest yet, are
				// logged and otherwise ignored.
				Timber.e(e);
			}
		}
	};

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult arg0) {
		// Clearing the request makes the next successful onConnected build and register a new one.
		locationRequest = null;
	}

	@Override
	public void onConnected(Bundle arg0) {

		if ((!PermissionManager.getInstance(this).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) &&
					  (!PermissionManager.getInstance(this).isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))) {
			return;
		}

		appPedidos application = (appPedidos)this.getApplicationContext();

		// A request is built and registered only when none exists. A reconnect after
		// onLocationChanged removed the updates therefore requests nothing unless locationRequest
		// was cleared first.
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
            locationRequest.setPriority(100); // high accuracy

			// A stored capture interval of 0 selects the default criteria: zero interval, zero
			// fastest interval and no minimum displacement.
			useDefaultCriteria = application.getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeCaptureLocation) == 0;

			if (useDefaultCriteria){
			    locationRequest.setInterval(0L);
			    locationRequest.setFastestInterval(0L);
				locationRequest.setSmallestDisplacement(0.0F);
			} else {
			    locationRequest.setInterval(application.getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeCaptureLocation));
			    locationRequest.setFastestInterval(application.getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeCaptureLocation));
				locationRequest.setSmallestDisplacement(10.0F);
			}

			fusedApi.requestLocationUpdates(apiClient, locationRequest, this);
		}
		MscUtils.logError("onConnected","Servicio Conectado");
		AppComponents.errorReporter.writeLog("srvLocationFused.onConnected", "Servicio Conectado");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppComponents.errorReporter.writeLog("srvLocationFused.onCreate", "Servicio Creando...");
		MscUtils.logError("srvLocationFused.onCreate","Servicio Creando...");

        IntentFilter filter = new IntentFilter();
        filter.addAction("CambiarCriteriaDefault");
        // The receiver is registered through AppComponents.device but unregistered directly in
        // onDestroy, which catches the IllegalArgumentException for a receiver that is not
        // registered.
        AppComponents.device.registerReceiver(this, criteriaReceiver, filter);

		// Both start null, so onStartCommand creates the client and onConnected creates the
		// request.
		apiClient = null;
		locationRequest = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			unregisterReceiver(criteriaReceiver);
		} catch (IllegalArgumentException e){
			Timber.e(e);
		}

		if(apiClient != null && apiClient.isConnected() ) {
			if (locationRequest != null) {
				fusedApi.removeLocationUpdates(apiClient, srvLocationFused.this);
				locationRequest = null;
			}

			apiClient.disconnect();
		}

		MscUtils.logError("srvLocationFused.onDestroy", "Finalizando servicio de localizacion fusionada");
		AppComponents.errorReporter.writeLog("srvLocationFused.onDestroy", "Finalizando servicio de localizacion fusionada");
	}

	@Override
	public void onLocationChanged(Location location) {
	 	// Null fixes and fixes without an accuracy value are logged and dropped without a
	 	// broadcast, and the updates stay registered.
	 	if(location == null){
			AppComponents.errorReporter.writeLog("srvLocationFused.onLocationChanged", "LocationFused -> NULL");
			MscUtils.logError("srvLocationFused.onLocationChanged", "LocationFused -> NULL");
			return;
		}

		if(!location.hasAccuracy()){
			AppComponents.errorReporter.writeLog("srvLocationFused.onLocationChanged", "LocationFused -> No tiene precicion");
			MscUtils.logError("srvLocationFused.onLocationChanged", "LocationFused -> No tiene precicion");
			return;
		}

		AppComponents.errorReporter.writeLog("srvLocationFused.onLocationChanged", "LocationFused -> " + location.toString());
		MscUtils.logError("srvLocationFused.onLocationChanged","LocationFused -> "
				+ location.toString());
		Intent in1 = new Intent();
		in1.putExtra("locationfused", location);
		in1.setAction("LOCATION_FUSE_CHANGED");
		sendBroadcast(in1);
		// After the first accepted fix no further updates arrive until the criteria broadcast
		// requests them again or a reconnect finds locationRequest null.
		fusedApi.removeLocationUpdates(apiClient, srvLocationFused.this);
	}

	@SuppressLint("MissingPermission")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// After a sticky restart the system may pass a null intent. The resulting exception is
			// caught here and the flag falls back to false.
			if (intent.hasExtra("CambiarCriteriaDefault"))
				useDefaultCriteria = intent.getBooleanExtra("CambiarCriteriaDefault", false);
        } catch (Exception ex){
			useDefaultCriteria = false;
        }

		// 0 is ConnectionResult.SUCCESS. Without Play services no client is built and the service
		// keeps running with no updates.
		boolean playServiceOk = com.google.android.gms.common.GoogleApiAvailability
				.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == 0;

		// Se conecta a Google Location Service por medio del API
		if (playServiceOk) {
			if (apiClient == null) {
				GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
						this, this, this);
				builder.addApi(LocationServices.API); // Declaración del API.
				apiClient = builder.build(); // Se construye el API.
			}

			// Checking isConnecting as well avoids calling connect again while an earlier attempt
			// is still pending, since every start command reaches this code.
			if (!apiClient.isConnected()) {
				if (!apiClient.isConnecting()) {
					AppComponents.errorReporter.writeLog("srvLocationFused.onStartCommand", "Servicio Conectando...");
					MscUtils.logError("onStartCommand","Servicio Conectando...");
					apiClient.connect(); // Se conecta el API Client de Google.
				}
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, which is why
		// the intent above can be null.
		return START_STICKY;
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		AppComponents.errorReporter.writeLog("srvLocationFused.onConnectionSuspended", "LocationFused -> Se ha perdido la señal del GPS");

		// 2: connection suspended because the network was lost
		if (arg0 == 2) {
			// The request is cleared even when the client is no longer connected, so that the
			// reconnect reaches onConnected with locationRequest null and registers a new request.
			if(apiClient != null) {
				if (locationRequest != null) {
					if (apiClient.isConnected()) {
						fusedApi.removeLocationUpdates(apiClient, srvLocationFused.this);
					}
					locationRequest = null;
				}

				apiClient.connect();
			}
		}
	}
}
