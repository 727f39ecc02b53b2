package com.quavebex.corp.msc15.location;

/**
 * <pre>
 * Etiquetas de los sonidos en "assets/audio" para el caso de uso de los distintos eventos que ocurren en el 
 * ciclo del envio de posicion (ConnectivityReceiver)
 * </pre>
 */
public enum ConnectionEvent {
	WifiEnabled (1, "wifi_enabled"),
	WifiDisable (2, "wifi_disabled"),
	DataEnabled (3, "datos_enabled"),
	DataDisable (4, "datos_disabled"),
	GpsOn (5, "IniciandoGPS"),
	GpsOff (6, "deteniendoGPS"),
	LostSignal (7, "gps_off"),
	ChangeDateTime (8, "update_fechahora"),
	ScheduleOn (9, "horario_on"),
	ScheduleOff (10, "horario_off"),
	ResumeTravel (11, "reanuda_reco"),
	StopTravel (12, "detiene_reco"),
	GeofenceEnter(13, "geofence_enter"),
	GeofenceExit(14, "geofence_exit");
	
	
	/**
	 * Also the audio asset name: GeoPreferences plays audio/<label>.mp3, so renaming a label needs
	 * a matching asset file.
	 */
	private final String label; 
	
	private ConnectionEvent(int value, String label) {
		this.label	= label;
	}
	
	public String getLabel() {
		return label;
	}
}
