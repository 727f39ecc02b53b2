/*
 * Defines the timing parameters used by location tracking, each pairing a numeric code, a
 * preference key and a seconds value. fromCode turns a stored or received code back into a
 * constant.
 */
package com.quavebex.corp.msc15.location;

public enum GeoTimingSetting {
    GeoTimeCaptureLocation(1, "tiempo_capture_geo", 4),
    GeoTimeCaptureLocationUserStop(3, "tiempo_capture_geo_user_stop", 30),
    GeoTimeSyncGeo(4, "tiempo_sinc_geo", 300),
    GeoTimeSyncTodo(5, "tiempo_sinc_todo", 1800),
    GeoTimeRunnableSrvLocation(6, "tiempo_runnable_service", 180);

    private final int code;
    private final String preferenceKey;
    private final long seconds;

    private GeoTimingSetting (int code, String preferenceKey, long seconds) {
        this.code = code;
        this.preferenceKey = preferenceKey;
        this.seconds = seconds;
    }

    public int getCode() {
        return code;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public long getSeconds() {
        return seconds;
    }

    /**
     * Scans every constant and keeps the one whose code matches. An unmatched code, such as 2,
     * falls back to GeoTimeCaptureLocation instead of returning null.
     */
    public static GeoTimingSetting fromCode(int code){
        GeoTimingSetting def = GeoTimingSetting.GeoTimeCaptureLocation;

        for (GeoTimingSetting geoTimingSetting: values()){
            if(geoTimingSetting.getCode() == code) {
                def = geoTimingSetting;
            }
        }

        return  def;
    }
}
