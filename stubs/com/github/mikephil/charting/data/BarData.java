// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.data.BarData (the library is not
// served by any registry): the bar series of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    final List<BarDataSet> dataSets = new ArrayList<>();

    public BarData() {
    }

    public void addDataSet(BarDataSet dataSet) {
        if (dataSet != null) {
            dataSets.add(dataSet);
        }
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }
}
