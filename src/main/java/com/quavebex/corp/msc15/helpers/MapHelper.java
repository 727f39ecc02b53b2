package com.quavebex.corp.msc15.helpers;

import android.view.View;

import org.osmdroid.views.MapView;

public class MapHelper {

	public void configureMap(MapView mapView) {
		mapView.setTileSource(org.osmdroid.tileprovider.tilesource.e_2.f);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Inputs go straight to Double.parseDouble with no scaling; null or non-numeric text throws.
	 */
	public m.b.g.c_2 parseGeoPoint(String latE6, String longE6) {
		double lat = Double.parseDouble(latE6);
		double lng = Double.parseDouble(longE6);
		return  new m.b.g.c_2(lat,lng);
	}
}
