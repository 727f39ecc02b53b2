package com.quavebex.corp.msc15.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.quavebex.corp.msc15.rutas.RouteMarkerRenderer;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Groups map markers into clusters and draws each cluster as a single marker labelled with its
 * member count.
 */
public class ClusterOverlay extends RadiusMarkerClusterer {
    // Markers are only grouped at or below this zoom level.
    protected int maxZoom = 17;

    // Cluster distance computed by the latest clustering pass.
    protected double clusterDistance;
    /**
     * Radius in which markers should be clustered.
     */
    protected int clusterRadius = 100;

    /**
     * The anchoring position of markers. 0.5f is centered.
     */
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;

    /**
     * Paint used to draw the number of markers on the cluster icon.
     * Use the {@link ClusterOverlay#textOffsetX} and {@link ClusterOverlay#textOffsetY} to align the text.
     */
    protected Paint textPaint;

    /**
     * The anchoring position of the text in the cluster icon. Center center is (0.5f, 0.5f);
     */
    public float textOffsetX = 0.5f;
    public float textOffsetY = 0.5f;

    // the temporary markers while doing the clustering
    private ArrayList<Marker> pendingMarkers;

    public ClusterOverlay(Context context) {
        super(context);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(15);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }



    /**
     * Builds the marker that stands for one cluster. The count is drawn on a new bitmap of the
     * same size and config, so the source bitmap is never changed.
     */
    public Marker buildClusterMarker(final StaticCluster cluster, MapView mapView) {
        // use our own marker renderer
        RouteMarkerRenderer markerRenderer = new RouteMarkerRenderer(mapView.getContext());
        Marker marker = new Marker(mapView, markerRenderer );
        marker.setPosition(cluster.getPosition());
        marker.setInfoWindow((MarkerInfoWindow) null);
        marker.setAnchor(this.anchorX, this.anchorY);

        //draw number on the cluster icon
        Bitmap cluster_icon = Bitmap.createBitmap(this.mClusterIcon.getWidth(), this.mClusterIcon.getHeight(), this.mClusterIcon.getConfig());
        Canvas canvas = new Canvas(cluster_icon);
        canvas.drawBitmap(this.mClusterIcon, 0, 0, null);
        String clusterText = "" + cluster.getSize();
        float f = this.textPaint.descent();
        float f2 = this.textPaint.ascent();
        // Ascent is negative and descent positive, so half their sum moves the baseline to centre
        // the text vertically. For example, ascent -14 and descent 4 give offset -10, and the text
        // moves down 5 px. The division is integer division.
        int offset = (int) (f + f2);
        canvas.drawText(clusterText, this.textOffsetX * cluster_icon.getWidth(),
                this.textOffsetY * cluster_icon.getHeight() - (offset / 2), this.textPaint);
        marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), cluster_icon));
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener(){

            @Override
            public boolean onMarkerClick(Marker myself, MapView pMapView) {
                myself.setAlpha(0.2f);
                zoomToCluster(pMapView, cluster);
                // Returning true consumes the click after zooming to the cluster.
                return true;
            }

        });
        return marker;
    }

    @Override
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<StaticCluster>();

        // iterate over all markers, add each marker to the first cluster in which its radius
        // contains it, create a new cluster if no such cluster exists.
        Rect mapboundingrect = mapView.getIntrinsicScreenRect((Rect) null);
        int mapw = mapboundingrect.right - mapboundingrect.left , maph = mapboundingrect.bottom - mapboundingrect.top;

        double z = mapView.getBoundingBox().getDiagonalLengthInMeters();
        double r = Math.sqrt(mapw * mapw + maph * maph);
        // Scales clusterRadius by z over the screen diagonal. On a 1080x1920 view the diagonal is
        // about 2203, so the distance is about z * 0.045.
        clusterDistance = (z / r) * this.clusterRadius;

        //copy all markers to a temporary list, clustered markers are removed from it.
        pendingMarkers = new ArrayList<Marker>();
        pendingMarkers.addAll(mItems);
        while (!pendingMarkers.isEmpty()){
            Marker firstMarker = pendingMarkers.get(0);
            GeoPoint pt = firstMarker.getPosition();
            StaticCluster markerCluster = new StaticCluster(pt);
            markerCluster.add(firstMarker);
            this.pendingMarkers.remove(firstMarker);
            // Above maxZoom no grouping happens, and every marker becomes a cluster of one.
            if (mapView.getZoomLevel() <= this.maxZoom) {
                Iterator<Marker> it2 = this.pendingMarkers.iterator();
                while (it2.hasNext()) {
                    Marker other = it2.next();
                    double d = pt.distanceToAsDouble(other.getPosition());
                    if (d <= clusterDistance) {
                        markerCluster.add(other);
                        it2.remove();
                    }

                }
            }
            clusters.add(markerCluster);
        }

        return clusters;

    }

    /**
     * Zooms the map to the bounding box of the cluster's members. Clusters built in clusterer always hold
     * at least one marker, so the sentinel extremes are always replaced. A single-member cluster
     * gives a box that collapses to one point.
     */
    public void zoomToCluster(MapView mapView, StaticCluster cluster){
        int maxlat = Integer.MIN_VALUE;
        int maxlon = Integer.MIN_VALUE;
        int minlat = Integer.MAX_VALUE;
        int minlon = Integer.MAX_VALUE;
        int count = cluster.getSize();
        for (int i = 0; i < count; i++) {
            GeoPoint e = cluster.getItem(i).getPosition();
            if(e.getLatitudeE6() < minlat) minlat = e.getLatitudeE6();
            if(e.getLatitudeE6() > maxlat) maxlat = e.getLatitudeE6();
            if(e.getLongitudeE6() < minlon) minlon = e.getLongitudeE6();
            if(e.getLongitudeE6() > maxlon) maxlon = e.getLongitudeE6();
        }
        // Argument order is max lat, max lon, min lat, min lon.
        BoundingBox bb_cluster = new BoundingBox(maxlat / 1E6,maxlon / 1E6,minlat / 1E6,minlon / 1E6);
        mapView.zoomToBoundingBox(bb_cluster, true);
    }
}
