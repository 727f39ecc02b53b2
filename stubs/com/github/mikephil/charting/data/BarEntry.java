// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.data.BarEntry (the library is not
// served by any registry): an entry that a bar chart draws as a bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
