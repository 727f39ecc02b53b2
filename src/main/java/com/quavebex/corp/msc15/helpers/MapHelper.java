/*
 * Sets up an osmdroid MapView and turns coordinate strings into GeoPoints.
 */
package com.quavebex.corp.msc15.helpers;

import android.view.View;

import org.osmdroid.views.MapView;

public class MapHelper {

	public void configureMap(MapView mapView) {
		mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public org.osmdroid.util.GeoPoint parseGeoPoint(String latE6, String longE6) {
		// Both strings are parsed with Double.parseDouble and used as degrees unchanged; a
		// non-numeric string throws NumberFormatException.
		double lat = Double.parseDouble(latE6);
		double lng = Double.parseDouble(longE6);
		return  new org.osmdroid.util.GeoPoint(lat,lng);
	}
}
