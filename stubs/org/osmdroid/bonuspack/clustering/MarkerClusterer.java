package org.osmdroid.bonuspack.clustering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

/**
 * Stands in for OSMBonusPack's MarkerClusterer (org.osmdroid.bonuspack.clustering), which no
 * package registry serves here. An overlay holding markers that are regrouped into clusters each
 * time the zoom level changes; each cluster is drawn and tapped through its own marker.
 */
public abstract class MarkerClusterer extends Overlay {
    protected static final int FORCE_CLUSTERING = -1;

    protected ArrayList<Marker> mItems = new ArrayList<>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<>();
    protected int mLastZoomLevel = FORCE_CLUSTERING;
    protected Bitmap mClusterIcon;

    public MarkerClusterer() {
        super();
    }

    /**
     * Groups mItems into clusters for the current view.
     */
    public abstract ArrayList<StaticCluster> clusterer(MapView mapView);

    /**
     * Builds the marker drawn for a cluster of more than one item.
     */
    public abstract Marker buildClusterMarker(StaticCluster cluster, MapView mapView);

    /**
     * Gives every cluster the marker it is drawn with.
     */
    public abstract void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView);

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        // Clusters are rebuilt only once the zoom has changed and the map has settled.
        int zoomLevel = (int) mapView.getZoomLevelDouble();
        if (zoomLevel != mLastZoomLevel && !mapView.isAnimating()) {
            mClusters = clusterer(mapView);
            renderer(mClusters, canvas, mapView);
            mLastZoomLevel = zoomLevel;
        }
        for (StaticCluster cluster : mClusters) {
            cluster.getMarker().draw(canvas, mapView.getProjection());
        }
    }

    /**
     * The topmost cluster, the last one drawn, gets the tap first.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            if (mClusters.get(i).getMarker().onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            if (mClusters.get(i).getMarker().onLongPress(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            if (mClusters.get(i).getMarker().onTouchEvent(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
