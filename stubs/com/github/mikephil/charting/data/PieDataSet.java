// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.data.PieDataSet (the library is not
// served by any registry): the slices of a pie and their colours and spacing.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    final List<Entry> entries;
    final String label;
    float sliceSpace = 0f;
    float selectionShift = 18f;
    int[] colors = new int[]{Color.rgb(140, 234, 255)};

    public PieDataSet(List<Entry> yVals, String label) {
        this.entries = new ArrayList<>(yVals == null ? new ArrayList<Entry>() : yVals);
        this.label = label;
    }

    /** Gap between two slices, in dp. */
    public void setSliceSpace(float space) { this.sliceSpace = space; }
    /** How far a highlighted slice moves out, in dp. */
    public void setSelectionShift(float shift) { this.selectionShift = shift; }
    /** Colours by slice, repeated when there are more slices. */
    public void setColors(int[] colors) { this.colors = colors; }

    public int getEntryCount() { return entries.size(); }
    public Entry getEntryForIndex(int index) { return entries.get(index); }
    public String getLabel() { return label; }
    public float getSliceSpace() { return sliceSpace; }
    public int getColor(int index) { return colors[index % colors.length]; }
}
