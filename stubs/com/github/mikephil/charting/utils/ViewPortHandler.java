// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.utils.ViewPortHandler (the library
// is not served by any registry): the area of the chart view where the data is drawn.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
