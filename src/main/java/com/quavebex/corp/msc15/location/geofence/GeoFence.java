package com.quavebex.corp.msc15.location.geofence;

import com.google.android.gms.location.Geofence;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Instances are ordered by id, which is the order saveGeoFences sorts into.
 */
public class GeoFence implements Comparable {

    private String id;
    private String name;
    private double latitude;
    private double longitude;
    private float radius;

    private boolean active;

    private List<GeoFence> subFences;

    /**
     * With this constructor, id and name stay null and radius stays 0 until set; compareTo throws
     * on a null id.
     */
    public GeoFence(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Building the geo fences to be driven by the Location Service
     */
    Geofence buildGeofence() {
        // Only id, centre and radius go into the result; active and subFences are not read. The
        // delay of 5 seconds converts to 5000 ms, cast to int.
        Geofence.Builder builder = new Geofence.Builder();

        // Set the request ID, string to identify the geo-fence.
        builder.setRequestId(id);

        // Transition types of interest: enter and exit.
        builder.setTransitionTypes(3);

        // Set the circular region of this geo-fence.
        builder.setCircularRegion(latitude, longitude, radius);

        // The geo-fence never expires.
        builder.setExpirationDuration(-1L);

        // Five second delay.
        builder.setLoiteringDelay((int) TimeUnit.SECONDS.toMillis(5L));

        // Create the geo-fence.
        return builder.build();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        // This throws ClassCastException for an argument that is not a GeoFence.
        return id.compareTo(((GeoFence) o).id);
    }

    public List<GeoFence> getSubFences() {
        return subFences;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public GeoFence(String id, String name, double latitude, double longitude, float radius) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubFences(List<GeoFence> subFences) {
        this.subFences = subFences;
    }
}
