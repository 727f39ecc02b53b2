// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.data.BarDataSet (the library is not
// served by any registry): the entries of one bar series and how CombinedChart draws them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    final List<BarEntry> entries;
    final String label;
    int[] colors = new int[]{Color.rgb(140, 234, 255)};
    int valueTextColor = Color.BLACK;
    float valueTextSize = 17f;
    ValueFormatter valueFormatter;
    String[] stackLabels = new String[0];
    YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.entries = new ArrayList<>(yVals == null ? new ArrayList<BarEntry>() : yVals);
        this.label = label;
    }

    /** One colour for every bar and stack segment. */
    public void setColor(int color) { this.colors = new int[]{color}; }
    /** Colours by stack segment (or by bar for plain bars), repeated when there are more. */
    public void setColors(int[] colors) { this.colors = colors; }
    public void setValueTextColor(int color) { this.valueTextColor = color; }
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }
    public void setStackLabels(String[] labels) { this.stackLabels = labels; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { this.axisDependency = dependency; }

    public int getEntryCount() { return entries.size(); }
    public BarEntry getEntryForIndex(int index) { return entries.get(index); }
    public String getLabel() { return label; }
    public int getColor(int index) { return colors[index % colors.length]; }
    public int getValueTextColor() { return valueTextColor; }
    public float getValueTextSize() { return valueTextSize; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public String[] getStackLabels() { return stackLabels; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
}
