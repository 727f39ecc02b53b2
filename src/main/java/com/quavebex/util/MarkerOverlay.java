package com.quavebex.util;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.views.overlay.d_2;
import org.osmdroid.views.overlay.f_2;

import java.util.ArrayList;

public class MarkerOverlay extends d_2<f_2> {
    /**
     * The only store behind the overlay: b returns items by index in the order added, and m
     * returns their count.
     */
    private ArrayList<f_2> items = new ArrayList<>();
    
    public MarkerOverlay(Drawable pDefaultMarker, m.b.b resourceProxy) {
        super(pDefaultMarker, resourceProxy);
    }
    
    @Override
    protected f_2 b(int index) {
        return items.get(index);
    }
    @Override
    public int m() {
        return items.size();
    }
    
    /**
     * Always returns false.
     */
    public boolean a(int x, int y, Point point, m.b.c.c_2 map) {
        return false;
    }
    
    public void addItem(m.b.g.c_2 point, String snippet, String snippet2) {
        f_2 item= new f_2(snippet,snippet2,point);
        items.add(item);
        l();
    }
    
}
