package com.quavebex.corp.msc15.location;

import timber.log.Timber;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

/**
 * <pre>
 * Clase encargada de manejar las preferencias en cache para el modulo de geolocalizacion
 * </pre>
 */
public class GeoPreferences {
	/**
	 * prefs and editor are package-private; ConnectivityReceiver writes EstadoWifi and
	 * EstadoMobile through them. All setters share this one editor.
	 */
	Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	public GeoPreferences(Context contexto) {
		prefs = AppComponents.device.getPreferences(contexto, "MODULO_GEOLOCALIZACION");
		editor = prefs.edit();
		// Kept for asset access in notifyEvent, which uses this context rather than its parameter.
		context = contexto;
		appPedidos app=(appPedidos)contexto.getApplicationContext();
	}
	
	
	/**
	* Devuelve si la API de Google se ha lanzado
	*/
	public boolean isGoogleApiLocationStarted() {
		return prefs.getBoolean("GoogleApiLocLanzado", false);
	}
	
	/**
	* Retorna la fecha cuando se calculó una posicion
	*/
	public String getLocationDate() {
		return prefs.getString("FechaLocalizacion", "");
	}
	
	/**
	* Indica la configuracion del horario activo
	*/
	public boolean isScheduleActive() {
		return prefs.getBoolean("MSC_HORARIOACTIVO", false);
	}
	
	/**
	* Devuelve si hubo un cambio en el horario activo
	*/
	public boolean isScheduleChangePending() {
		return prefs.getBoolean("CambioHorarioActivo", false);
	}
	
	/**
	* Devuelve si se entró a la geocerca circular
	*/
	public boolean isEnterCircularGeofence() {
		return prefs.getBoolean("EnterGeofenceCircular", false);
	}
	
	/**
	* Devuelve si se entró a la geocerca poligonal
	*/
	public boolean isEnterPolygonalGeofence() {
		return prefs.getBoolean("EnterGeofencePoligonal", false);
	}
	
	/**
	* Devuelve si está detenido
	*/
	public boolean isStopped() {
		return prefs.getBoolean("EstadoDetenido", false);
	}
	
	/**
	* Devuelve si el servicio de geofence está activo
	*/
	public boolean isGeofenceApiStatus() {
		return prefs.getBoolean("StatusApiGeogence", false);
	}
	
	/**
	* Devuelve si el gps está activo
	*/
	public boolean isGpsActive() {
		return prefs.getBoolean("GpsActive", false);
	}
	
	/**
	* Devuelve si se está en movimiento
	*/
	public boolean isMovement() {
		// Defaults to true: movement is assumed until false is stored.
		return prefs.getBoolean("MSC_MOVIMIENTO", true);
	}
	
	/**
	* Devuelve la probabilidad
	*/
	public int getProbability() {
		// Defaults to 100 until a value is stored.
		return prefs.getInt("MSC_PROBABILIDAD", 100);
	}
	
	/**
	* Devuelve el id del actitivity
	*/
	public int getActivityId() {
		// Defaults to 2 when no id is stored.
		int activityId = prefs.getInt("MSC_IDACTIVITY", 2);
		
		return activityId;
	}
	
	/**
	* Devuelve el Id de la geocerca actual
	*/
	public String getCurrentGeofenceId() {
		return prefs.getString("CurrentIdHisGeocerca", "");
	}
	
	/**
	* Devuelve el tiempo de espera del servicio
	*/
	public int getAlarmTimeout() {
		// Defaults to 5 when unset.
		return prefs.getInt("MSC_TMP_ALARMA", 5);
	}
	
	/**
	* Devuelve el tiempo de la última vez que hubo cambio de actividad
	*/
	public long getLastActivityChangeTime() {
		// 0 when no change has been recorded.
		return prefs.getLong("MSC_ULTIMA_HORA_ACTIVITY_CHANGE", 0);
	}
	
	/**
	* Devuelve el contador de pérdidas de la señal GPS
	*/
	public int getSignalLostCounter() {
		return prefs.getInt("SignalLostCounter", 0);
	}

	/**
	* Establece el indicador de arranque actual
	*/
	public void setCurrentBoot(boolean value) {
		// ConnectivityThread reads CurrentBoot straight from prefs and clears it with false when
		// it resumes location sending.
		editor.putBoolean("CurrentBoot", value);
		// Every setter uses commit, which writes synchronously and blocks the calling thread until
		// it is stored.
		editor.commit();
	}
	
	/**
	* Define si se lanzó la API de localización de Google
	*/
	public void setGoogleApiStarted(boolean value) {
		editor.putBoolean("GoogleApiLocLanzado", value);
		editor.commit();
	}

	/**
	* Asigna si hubo un cambio en el horario activo
	*/
	public void setScheduleChangePending(boolean value) {
		editor.putBoolean("CambioHorarioActivo", value);
		editor.commit();
	}

	/**
	* Define la configuracion del horario activo
	*/
	public void setScheduleActive(boolean value) {
		editor.putBoolean("MSC_HORARIOACTIVO", value);
		editor.commit();
	}

	/**
	* Asigna el valor a la fecha de la posición actual
	*/
	public void setLocationDate(String date) {
		editor.putString("FechaLocalizacion", date);
		editor.commit();
	}

	/**
	* Define si se está dentro de la geocerca circular
	*/
	public void setEnterCircularGeofence(boolean value) {
		editor.putBoolean("EnterGeofenceCircular", value);
		editor.commit();
	}

	/**
	* Define si se está dentro de la geocerca poligonal
	*/
	public void setEnterPolygonalGeofence(boolean value) {
		editor.putBoolean("EnterGeofencePoligonal", value);
		editor.commit();
	}

	/**
	* Define si el proceso fue detenido
	*/
	public void setStopped(boolean value) {
		editor.putBoolean("EstadoDetenido", value);
		editor.commit();
	}

	/**
	* Define el estado de la geocerca (si está activa o no)
	*/
	public void setGeofenceApiStatus(boolean value) {
		editor.putBoolean("StatusApiGeogence", value);
		editor.commit();
	}

	/**
	* Define el estado del GPS (si está activo o no)
	*/
	public void setGpsActive(boolean value) {
		editor.putBoolean("GpsActive", value);
		editor.commit();
	}

	/**
	* Asigna la probabilidad
	*/
	public void setProbability(int value) {
		editor.putInt("MSC_PROBABILIDAD", value);
		editor.commit();
	}

	/**
	* Asigna el id del actitivity
	*/
	public void setActivityId(int value) {
		editor.putInt("MSC_IDACTIVITY", value);
		editor.commit();
	}

	/**
	* Define si está en modo movimiento
	*/
	public void setMovement(boolean value) {
		editor.putBoolean("MSC_MOVIMIENTO", value);
		editor.commit();
	}

	/**
	* Asigna el Id de la geocerca actual
	*/
	public void setCurrentGeofenceId(String value) {
		editor.putString("CurrentIdHisGeocerca", value);
		editor.commit();
	}

	/**
	* Asigna el tiempo de espera del timer
	*/
	public void setAlarmTimeout(int value) {
		editor.putInt("MSC_TMP_ALARMA", value);
		editor.commit();
	}

	/**
	* Asigna el tiempo de la última vez que hubo cambio de actividad
	*/
	public void setLastActivityChangeTime(long value) {
		editor.putLong("MSC_ULTIMA_HORA_ACTIVITY_CHANGE", value);
		editor.commit();
	}
	
	/**
	* Devuelve el estado de la última conexión del recorrido
	*/
	public int getConnectionState() {
		// ConnectivityThread stores 0 with no connection, 1 on a non-mobile network and 2 on
		// mobile. The default is 0.
		return prefs.getInt("CurrentConnection", 0);
	}
	
	/**
	* Asigna el estado de la última conexión del recorrido
	*/
	public void setConnectionState(int value) {
		editor.putInt("CurrentConnection", value);
		editor.commit();
	}


	/**
	* Asigna el estado del horario activo
	*/
	public void setActiveScheduleState(int value) {
		// Same key as getScheduleState, which returns 0 until this is called.
		editor.putInt("EstadoHorarioActivo", value);
		editor.commit();
	}


	/**
	* Asigna el contador de pérdidas de la señal GPS
	*/
	public void setSignalLostCounter(int value) {
		editor.putInt("SignalLostCounter", value);
		editor.commit();
	}
	
	
	/**
	 * Reads the value written by setActiveScheduleState; 0 if it was never set.
	 */
	public int getScheduleState() {
	    return prefs.getInt("EstadoHorarioActivo", 0);
	}
	
	/**
	 * Permite notificarle una acción al usuario según la llegada de alguno
	 * de los eventos definidos en este método
	 * @param context de la app
	 * @param event evento que desencadenó la notificación
	 */
	public void notifyEvent(Context context, ConnectionEvent event) {
		// si el horario activo del usuario no se ha configurado, entonces
		// evitar sonidos de todo tipo
		if(!isScheduleActive()) {
			return;
		}
		
		// verificar si se debe vibrar para el evento
		if(isVibrationEnabled(context, event)) {
			// Vibration does not depend on the sound setting and lasts 500 ms.
			Vibrator vibrator	= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null)
				vibrator.vibrate(500);
		}
		
		// verificar si se debe sonar el evento
		if(!isSoundEnabled(context, event)) {
			return;
		}
		
		MediaPlayer mediaPlayer = null;
		try {
			// A new player per call. The asset path is audio/<label>.mp3; for example GpsOn plays
			// audio/IniciandoGPS.mp3.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			
			// A missing asset throws here, and the catch below keeps the exception from reaching
			// the caller.
			AssetFileDescriptor afd = this.context.getAssets().openFd("audio/" + event.getLabel() + ".mp3");
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor() ,afd.getStartOffset(),afd.getLength());
			} finally {
				afd.close();
			}
			mediaPlayer.prepare();
			if (mediaPlayer.isPlaying()) 
				mediaPlayer.stop();
			mediaPlayer.start();
		} catch (Exception e) {
			Timber.e(e);
			if (mediaPlayer != null)
				mediaPlayer.release();
		}
	}
	
	/**
	 * Define si se debe vibrar o no al desencadenarse un evento
	 * @param context de la app
	 * @param event evento a verificar
	 * @return true: se debe vibrar
	 * @return false: no se debe vibrar
	 */
	private boolean isVibrationEnabled(Context context, ConnectionEvent event) {
		String tag = describeEvent(event);
		return ((appPedidos) context.getApplicationContext()).getSettingsDao().isVibrateEnabled(tag);
	}
	
	/**
	 * Define si se debe sonar o no al desencadenarse un evento
	 * @param context de la app
	 * @param event evento a verificar
	 * @return true: se debe sonar
	 * @return false: no se debe sonar
	 */
	private boolean isSoundEnabled(Context context, ConnectionEvent event) {
		String tag = describeEvent(event);
		return ((appPedidos) context.getApplicationContext()).getSettingsDao().isSoundEnabled(tag);
	}
	
	/**
	 * Devuelve la descripcion de un evento
	 * @param event evento que se desencadeno
	 * @return texto de las preferencias que define a un evento
	 */
	private String describeEvent(ConnectionEvent event) {
		// Son las etiquetas de las preferencias para vibrar o sonar por evento
		String text = "";
		// Paired on/off and enter/exit events share one tag, so one setting covers both
		// directions. A null event throws NullPointerException. A constant with no case here gets
		// no tag of its own.
		switch (event) {
			case WifiEnabled:
				text = "WIFI ON/OFF";
				break;
				
			case WifiDisable:
				text = "WIFI ON/OFF";
				break;
				
			case DataEnabled:
				text = "DATOS MOVILES ON/OFF";
				break;
				
			case DataDisable:
				text = "DATOS MOVILES ON/OFF";
				break;
				
			case GpsOn:
				text = "GPS ON/OFF";
				break;
				
			case GpsOff:
				text = "GPS ON/OFF";
				break;
				
			case LostSignal:
				text = "SEÑAL PERDIDA";
				break;
				
			case ChangeDateTime:
				text = "FECHA/HORA MODIF";
				break;
				
			case ScheduleOn:
				text = "HORARIO ON/OFF";
				break;
				
			case ScheduleOff:
				text = "HORARIO ON/OFF";
				break;
				
			case ResumeTravel:
				text = "REANUDAR RECORRIDO";
				break;
				
			case StopTravel:
				text = "DETENER RECORRIDO";
				break;
				
			case GeofenceEnter:
				text = "GEOCERCAS E/S";
				break;
				
			case GeofenceExit:
				text = "GEOCERCAS E/S";
				break;
		}
		
		return text;
	}
}
