// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.data.CombinedData (the library is
// not served by any registry): the x labels plus the bar and the line data a CombinedChart draws
// over them.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CombinedData {

    private final List<String> xVals;
    private BarData barData;
    private LineData lineData;

    public CombinedData(String[] xVals) {
        this.xVals = xVals == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(xVals));
    }

    public void setData(BarData data) {
        this.barData = data;
    }

    public void setData(LineData data) {
        this.lineData = data;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }
}
