// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.data.PieData (the library is not
// served by any registry): the slice labels (x values) and the slices of a PieChart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData {

    private final List<String> xVals;
    private final PieDataSet dataSet;
    private boolean drawValues = true;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSet = dataSet;
    }

    /** Whether each slice's value is written on it. */
    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /** Sum of all slice values. */
    public float getYValueSum() {
        float sum = 0f;
        if (dataSet != null) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                sum += dataSet.getEntryForIndex(i).getVal();
            }
        }
        return sum;
    }
}
