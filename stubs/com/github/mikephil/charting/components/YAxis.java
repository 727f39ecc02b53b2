// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.components.YAxis (the library is
// not served by any registry): a value axis of a bar/line chart and how it is drawn.
package com.github.mikephil.charting.components;

public class YAxis {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    /** Which axis a data set is scaled against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency side;
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawZeroLine = false;
    private float zeroLineWidth = 1f;
    private boolean startAtZero = true;
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private boolean drawLimitLinesBehindData = false;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public void setDrawZeroLine(boolean enabled) { this.drawZeroLine = enabled; }
    public void setZeroLineWidth(float width) { this.zeroLineWidth = width; }
    public void setStartAtZero(boolean enabled) { this.startAtZero = enabled; }
    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }
    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }
    public void setDrawLimitLinesBehindData(boolean enabled) { this.drawLimitLinesBehindData = enabled; }
    public void setPosition(YAxisLabelPosition position) { this.position = position; }

    public AxisDependency getAxisDependency() { return side; }
    public boolean isEnabled() { return enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public boolean isDrawZeroLineEnabled() { return drawZeroLine; }
    public float getZeroLineWidth() { return zeroLineWidth; }
    public boolean isStartAtZeroEnabled() { return startAtZero; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public YAxisLabelPosition getLabelPosition() { return position; }
}
