// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.components.XAxis (the library is
// not served by any registry): where and how the x labels of a bar/line chart are drawn.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class XAxis {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLimitLinesBehindData = false;
    private Typeface typeface;

    public void setPosition(XAxisPosition position) { this.position = position; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }
    public void setDrawLimitLinesBehindData(boolean enabled) { this.drawLimitLinesBehindData = enabled; }
    public void setTypeface(Typeface tf) { this.typeface = tf; }

    public XAxisPosition getPosition() { return position; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public Typeface getTypeface() { return typeface; }
}
