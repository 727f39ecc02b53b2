// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.charts.CombinedChart (the library
// is not served by any registry): a view that draws the bar data (stacked bars) and the line data
// of a CombinedData over shared x labels, on the left axis, in the given order, with an entry
// animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CombinedChart extends Chart {

    /** The kinds of data, in the order they can be drawn. */
    public enum DrawOrder {
        BAR, BUBBLE, LINE, CANDLE, SCATTER
    }

    private CombinedData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawOrder[] drawOrder = new DrawOrder[]{DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};
    private boolean drawGridBackground = true;
    private boolean drawBarShadow = false;
    private boolean pinchZoom = false;
    private boolean scaleEnabled = true;
    private boolean touchEnabled = true;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    public CombinedData getData() {
        return data;
    }

    /** Removes the data; the chart then shows the no-data text. */
    public void clear() {
        this.data = null;
        invalidate();
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    public void setDrawOrder(DrawOrder[] order) { this.drawOrder = order; }
    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }
    public void setDrawBarShadow(boolean enabled) { this.drawBarShadow = enabled; }
    public void setPinchZoom(boolean enabled) { this.pinchZoom = enabled; }
    public void setScaleEnabled(boolean enabled) { this.scaleEnabled = enabled; }
    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(dp(10));
        textPaint.setTextAlign(Paint.Align.CENTER);
        int count = data == null ? 0 : data.getXVals().size();
        if (count == 0) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        if (xAxis.getTypeface() != null) {
            textPaint.setTypeface(xAxis.getTypeface());
        }
        RectF content = viewPortHandler.getContentRect();
        content.set(dp(16), dp(24), getWidth() - dp(16), getHeight() - dp(28));

        // The left axis scale covers 0 and every bar stack and line value.
        float yMin = 0f;
        float yMax = 0f;
        BarData bars = data.getBarData();
        LineData lines = data.getLineData();
        if (bars != null) {
            for (int s = 0; s < bars.getDataSetCount(); s++) {
                BarDataSet set = bars.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    yMax = Math.max(yMax, set.getEntryForIndex(i).getVal());
                    yMin = Math.min(yMin, set.getEntryForIndex(i).getVal());
                }
            }
        }
        if (lines != null) {
            lines.notifyDataChanged();
            yMax = Math.max(yMax, lines.getYMax());
            yMin = Math.min(yMin, lines.getYMin());
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        float xStep = content.width() / count;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        float labelY = xAxis.getPosition() == XAxis.XAxisPosition.TOP || xAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE
                ? content.top - dp(6) : content.bottom + dp(14);
        for (int i = 0; i < count; i++) {
            canvas.drawText(data.getXVals().get(i), content.left + (i + 0.5f) * xStep, labelY, textPaint);
        }
        if (axisLeft.isDrawZeroLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(axisLeft.getZeroLineWidth());
            float zeroY = toY(0f, yMin, yMax, content);
            canvas.drawLine(content.left, zeroY, content.right, zeroY, paint);
        }
        for (DrawOrder order : drawOrder) {
            if (order == DrawOrder.BAR && bars != null) {
                drawBars(canvas, bars, yMin, yMax, xStep, content);
            } else if (order == DrawOrder.LINE && lines != null) {
                drawLines(canvas, lines, yMin, yMax, xStep, content);
            }
        }
        if (legend.isEnabled()) {
            drawLegend(canvas, bars, lines);
        }
        if (!description.isEmpty()) {
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(4), dp(12), textPaint);
        }
    }

    private float toY(float value, float yMin, float yMax, RectF content) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }

    private void drawBars(Canvas canvas, BarData bars, float yMin, float yMax, float xStep, RectF content) {
        float barWidth = xStep * 0.7f;
        for (int s = 0; s < bars.getDataSetCount(); s++) {
            BarDataSet set = bars.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = content.left + e.getXIndex() * xStep + (xStep - barWidth) / 2f;
                if (drawBarShadow) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, left + barWidth, content.bottom, paint);
                }
                float[] stack = e.getVals() != null ? e.getVals() : new float[]{e.getVal()};
                float base = 0f;
                paint.setStyle(Paint.Style.FILL);
                for (int k = 0; k < stack.length; k++) {
                    float top = base + stack[k] * phaseY;
                    paint.setColor(set.getColor(e.getVals() != null ? k : i));
                    canvas.drawRect(left, toY(top, yMin, yMax, content), left + barWidth, toY(base, yMin, yMax, content), paint);
                    base = top;
                }
                textPaint.setColor(set.getValueTextColor());
                textPaint.setTextSize(dp(set.getValueTextSize()));
                textPaint.setTextAlign(Paint.Align.CENTER);
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getVal(), e, s, viewPortHandler)
                        : String.valueOf(e.getVal());
                canvas.drawText(text, left + barWidth / 2f, toY(base, yMin, yMax, content) - dp(2), textPaint);
            }
        }
    }

    private void drawLines(Canvas canvas, LineData lines, float yMin, float yMax, float xStep, RectF content) {
        for (int s = 0; s < lines.getDataSetCount(); s++) {
            ILineDataSet iset = lines.getDataSetByIndex(s);
            if (!(iset instanceof LineDataSet) || iset.getEntryCount() == 0) {
                continue;
            }
            LineDataSet set = (LineDataSet) iset;
            int visible = Math.max(1, Math.round(set.getEntryCount() * phaseX));
            float[] xs = new float[visible];
            float[] ys = new float[visible];
            for (int i = 0; i < visible; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = content.left + (e.getXIndex() + 0.5f) * xStep;
                ys[i] = toY(e.getVal() * phaseY, yMin, yMax, content);
            }
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < visible; i++) {
                if (set.isDrawCubicEnabled()) {
                    float dx = (xs[i] - xs[i - 1]) * set.getCubicIntensity();
                    path.cubicTo(xs[i - 1] + dx, ys[i - 1], xs[i] - dx, ys[i], xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < visible; i++) {
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()), paint);
                    paint.setColor(set.getCircleColorHole());
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()) / 2f, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    Entry e = set.getEntryForIndex(i);
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getVal(), e, s, viewPortHandler)
                            : String.valueOf(e.getVal());
                    canvas.drawText(text, xs[i], ys[i] - dp(6), textPaint);
                }
            }
        }
    }

    /** The data set labels in a row at the bottom left. */
    private void drawLegend(Canvas canvas, BarData bars, LineData lines) {
        float x = dp(4);
        float y = getHeight() - dp(4);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(dp(10));
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (bars != null) {
            for (int s = 0; s < bars.getDataSetCount(); s++) {
                x = drawLegendEntry(canvas, bars.getDataSetByIndex(s).getColor(0), bars.getDataSetByIndex(s).getLabel(), x, y);
            }
        }
        if (lines != null) {
            for (ILineDataSet set : lines.getDataSets()) {
                if (set instanceof LineDataSet) {
                    x = drawLegendEntry(canvas, ((LineDataSet) set).getColor(), ((LineDataSet) set).getLabel(), x, y);
                }
            }
        }
    }

    private float drawLegendEntry(Canvas canvas, int color, String label, float x, float y) {
        float square = dp(8);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(x, y - square, x + square, y, paint);
        String text = label == null ? "" : label;
        canvas.drawText(text, x + square + dp(4), y, textPaint);
        return x + square + dp(4) + textPaint.measureText(text) + dp(legend.getXEntrySpace());
    }
}
