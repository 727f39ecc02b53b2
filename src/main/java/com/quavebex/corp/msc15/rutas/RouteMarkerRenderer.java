package com.quavebex.corp.msc15.rutas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import corp.msc.pro.R;

public class RouteMarkerRenderer extends m.b.a {

    private Context context;

    public RouteMarkerRenderer(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Every marker gets the same marker_default bitmap, whatever marker is passed, and it is
     * decoded again on each call.
     */
    @Override
    public Bitmap a(m.b.b.a marker) {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_default);

        return bitmap;
    }
}
