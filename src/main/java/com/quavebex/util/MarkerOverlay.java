/*
 * An osmdroid itemized overlay whose markers live in its own list. addItem appends an OverlayItem
 * and then calls populate, which makes the base class read the items back through size and
 * createItem.
 */
package com.quavebex.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;

public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
    private ArrayList<OverlayItem> items = new ArrayList<>();
    
    public MarkerOverlay(Drawable pDefaultMarker, Context resourceProxy) {
        super(pDefaultMarker);
    }
    
    @Override
    protected OverlayItem createItem(int index) {
        return items.get(index);
    }
    @Override
    public int size() {
        return items.size();
    }
    
    public boolean onSnapToItem(int x, int y, Point point, IMapView map) {
        return false;
    }
    
    public void addItem(GeoPoint point, String snippet, String snippet2) {
        // The first text becomes the item title and the second its snippet; no marker is set on
        // the item, so the overlay's default marker is drawn for it.
        OverlayItem item= new OverlayItem(snippet,snippet2,point);
        items.add(item);
        populate();
    }
    
}
