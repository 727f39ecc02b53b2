/*
 * Turns an Android Location into string fields, a provider-based origin code and a formatted fix
 * time. A null Location gives "0" values, the current time, saveAsTemp true and origin
 * Desconocida. Any exception in the constructor is logged and swallowed, so fields not yet
 * assigned stay null or 0. isEmpty tells callers whether usable coordinates are present, and the
 * two setters let them replace coordinates afterwards.
 */
package app.records;

import android.location.Location;
import android.os.Bundle;

import com.quavebex.corp.msc15.actions.TrackingSource;
import logging.core.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationSnapshot {
    String latitude;
    String longitude;
    String speed;
    String altitude;
    String bearing;
    String accuracy;
    /**
     * 0 when the provider is "network" or there is no location, 1 for any other provider.
     */
    int esGps;
    String timestamp;
    int origin;
    /**
     * True for a null location or when the location extras contain the key "HaveLocations".
     */
    Boolean saveAsTemp;

    /**
     * Same as a snapshot without a location: "0" coordinates and values, stamped now.
     */
    public LocationSnapshot() {
        this(null);
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getBearing() {
        return this.bearing;
    }

    public int getEsGps() {
        return this.esGps;
    }

    public String getTimestamp() {
        // timestamp is null only when the constructor threw before formatting it; callers then get
        // "".
        return this.timestamp == null ? "" : this.timestamp;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public int getOrigin() {
        return this.origin;
    }

    public Boolean getSaveAsTemp() {
        return this.saveAsTemp;
    }

    public String getSpeed() {
        return this.speed;
    }

    public String getAltitude() {
        return this.altitude;
    }

    public String getAccuracy() {
        return this.accuracy;
    }

    @Override
    public String toString() {
        return "datcoordenadas{" +
                "Latitude='" + latitude + '\'' +
                ", Longitude='" + longitude + '\'' +
                ", Speed='" + speed + '\'' +
                ", Altitude='" + altitude + '\'' +
                ", Bearing='" + bearing + '\'' +
                ", Accuracy='" + accuracy + '\'' +
                ", EsGPS=" + esGps +
                ", fechaCoordenada='" + timestamp + '\'' +
                ", origen=" + origin +
                ", SaveAsTemp=" + saveAsTemp +
                '}';
    }

    public LocationSnapshot(Location location) {
        try {
            long temp;
            if (location == null) {
                this.latitude = "0";
                this.longitude = "0";
                this.speed = "0";
                this.accuracy = "0";
                this.altitude = "0";
                this.bearing = "0";
                this.esGps = 0;
                temp = new Date().getTime();
                this.saveAsTemp = true;
                this.origin = TrackingSource.Desconocida.getCode();
            } else {
                this.latitude = String.valueOf(location.getLatitude());
                this.longitude = String.valueOf(location.getLongitude());
                // Missing optional readings become "0", so a speed of 0 and no speed reading look
                // the same.
                this.speed = location.hasSpeed() ? String.valueOf(location.getSpeed()) : "0";
                this.accuracy = location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "0";
                this.altitude = location.hasAltitude() ? String.valueOf(location.getAltitude()) : "0";
                this.bearing = location.hasBearing() ? String.valueOf(location.getBearing()) : "0";
                // A null provider throws here and lands in the catch below, leaving timestamp,
                // origin and saveAsTemp unset.
                this.esGps = location.getProvider().equals("network") ? 0 : 1;
                temp = location.getTime();
                Bundle bundle = location.getExtras();
                this.saveAsTemp = bundle != null && bundle.containsKey("HaveLocations");
                // "fused" maps to Recorrido, "network" to CacheNetwork, "gps" to CacheGPS, and any
                // other provider to Desconocida.
                if (location.getProvider().equals("fused")) {
                    this.origin = TrackingSource.Recorrido.getCode();
                } else if (location.getProvider().equals("network")) {
                    this.origin = TrackingSource.CacheNetwork.getCode();
                } else if (location.getProvider().equals("gps")) {
                    this.origin = TrackingSource.CacheGPS.getCode();
                } else {
                    this.origin = TrackingSource.Desconocida.getCode();
                }
            }
            // SimpleDateFormat.format accepts the Long as epoch milliseconds in the default time
            // zone. For example, 0 in UTC gives "1970-01-01 00:00:00"; Locale.ENGLISH keeps the
            // digits ASCII.
            this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(temp);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * True when the snapshot carries no position: latitude or longitude null, blank or "0" (no fix,
     * or the profile has no Geolocalizacion module).
     */
    public boolean isEmpty() {
        // A real fix at 0,0 yields "0.0" from String.valueOf and is not empty; only the exact text
        // "0" counts.
        return latitude == null || longitude == null || latitude.trim().isEmpty() || longitude.trim().isEmpty()
                || latitude.equals("0") || longitude.equals("0");
    }
}
