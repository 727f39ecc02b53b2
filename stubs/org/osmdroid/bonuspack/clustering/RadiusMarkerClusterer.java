package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * Stands in for OSMBonusPack's RadiusMarkerClusterer (org.osmdroid.bonuspack.clustering), which
 * no package registry serves here. A single marker is drawn as itself; a cluster of several gets
 * the marker from buildClusterMarker. The grouping itself (clusterer) and the cluster marker are
 * left to the subclass, and the cluster icon is given with setIcon.
 */
public abstract class RadiusMarkerClusterer extends MarkerClusterer {

    public RadiusMarkerClusterer(Context context) {
        super();
    }

    @Override
    public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
        for (StaticCluster cluster : clusters) {
            if (cluster.getSize() == 1) {
                cluster.setMarker(cluster.getItem(0));
            } else {
                Marker marker = buildClusterMarker(cluster, mapView);
                cluster.setMarker(marker);
            }
        }
    }
}
