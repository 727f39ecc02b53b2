package com.quavebex.corp.msc15.rutas;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import corp.msc.pro.R;

/**
 * The resource source handed to a map Marker (osmdroid takes it as the Marker's Context); the
 * marker's default icon comes from it.
 */
public class RouteMarkerRenderer extends ContextWrapper {

    private Context context;

    public RouteMarkerRenderer(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Every marker gets the same marker_default bitmap, and it is decoded again on each call.
     */
    public Bitmap getBitmap() {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_default);

        return bitmap;
    }
}
