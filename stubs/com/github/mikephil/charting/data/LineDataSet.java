// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.data.LineDataSet (the library is
// not served by any registry): the entries of one line and how LineChart draws them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    final List<Entry> entries;
    final String label;
    boolean drawFilled;
    boolean drawCubic;
    float cubicIntensity = 0.2f;
    ValueFormatter valueFormatter;
    boolean drawCircles = true;
    float lineWidth = 1f;
    float circleRadius = 4f;
    int circleColor = Color.rgb(140, 234, 255);
    int highLightColor = Color.rgb(255, 187, 115);
    int color = Color.rgb(140, 234, 255);
    int fillColor = Color.rgb(140, 234, 255);
    int fillAlpha = 85;
    boolean drawHorizontalHighlightIndicator = true;
    FillFormatter fillFormatter;
    boolean drawValues = true;
    float valueTextSize = 17f;

    public LineDataSet(List<? extends Entry> yVals, String label) {
        this.entries = new ArrayList<>(yVals == null ? new ArrayList<Entry>() : yVals);
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
    public void setDrawCubic(boolean enabled) { this.drawCubic = enabled; }
    public void setCubicIntensity(float intensity) { this.cubicIntensity = Math.max(0.05f, Math.min(1f, intensity)); }
    public void setValueFormatter(ValueFormatter f) { this.valueFormatter = f; }
    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }
    public void setLineWidth(float width) { this.lineWidth = width; }
    public void setCircleRadius(float radius) { this.circleRadius = radius; }
    public void setCircleColor(int color) { this.circleColor = color; }
    public void setHighLightColor(int color) { this.highLightColor = color; }
    public void setColor(int color) { this.color = color; }
    public void setFillColor(int color) { this.fillColor = color; }
    public void setFillAlpha(int alpha) { this.fillAlpha = alpha; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { this.drawHorizontalHighlightIndicator = enabled; }
    public void setFillFormatter(FillFormatter formatter) { this.fillFormatter = formatter; }
    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }

    int circleColorHole = Color.WHITE;
    int valueTextColor = Color.BLACK;
    YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public void setCircleColorHole(int color) { this.circleColorHole = color; }
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public void setValueTextColor(int color) { this.valueTextColor = color; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { this.axisDependency = dependency; }
    public int getCircleColorHole() { return circleColorHole; }
    public int getValueTextColor() { return valueTextColor; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }

    public String getLabel() { return label; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public boolean isDrawCubicEnabled() { return drawCubic; }
    public float getCubicIntensity() { return cubicIntensity; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public float getLineWidth() { return lineWidth; }
    public float getCircleRadius() { return circleRadius; }
    public int getCircleColor() { return circleColor; }
    public int getColor() { return color; }
    public int getFillColor() { return fillColor; }
    public int getFillAlpha() { return fillAlpha; }
    public FillFormatter getFillFormatter() { return fillFormatter; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public float getValueTextSize() { return valueTextSize; }
}
