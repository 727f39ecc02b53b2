// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.charts.LineChart (the library is
// not served by any registry): a view that draws the line data sets of a LineData over its x
// labels, with optional fill, circles and value texts, and an entry animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends Chart implements LineDataProvider {

    private LineData data;
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Removes the data; the chart shows the no-data text. */
    public void clear() {
        this.data = null;
        invalidate();
    }

    /** Resets the view to show all the data (this chart has no zoom, so it only redraws). */
    public void fitScreen() {
        phaseX = 1f;
        phaseY = 1f;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(dp(10));
        if (data == null || data.getDataSetCount() == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft() + dp(10), getPaddingTop() + dp(15),
                getWidth() - getPaddingRight() - dp(10), getHeight() - getPaddingBottom() - dp(20));
        int xCount = Math.max(data.getXVals().size(), 1);
        float yMin = Math.min(0f, data.getYMin());
        float yMax = data.getYMax() <= yMin ? yMin + 1f : data.getYMax();
        float xStep = xCount > 1 ? content.width() / (xCount - 1) : 0f;

        // x labels
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < data.getXVals().size(); i++) {
            canvas.drawText(data.getXVals().get(i), content.left + i * xStep, content.bottom + dp(14), textPaint);
        }

        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet iset = data.getDataSetByIndex(s);
            if (!(iset instanceof LineDataSet) || iset.getEntryCount() == 0) {
                continue;
            }
            LineDataSet set = (LineDataSet) iset;
            int visible = Math.max(1, Math.round(set.getEntryCount() * phaseX));
            float[] xs = new float[visible];
            float[] ys = new float[visible];
            for (int i = 0; i < visible; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = content.left + e.getXIndex() * xStep;
                float value = yMin + (e.getVal() - yMin) * phaseY;
                ys[i] = content.bottom - (value - yMin) / (yMax - yMin) * content.height();
            }
            Path line = new Path();
            line.moveTo(xs[0], ys[0]);
            for (int i = 1; i < visible; i++) {
                if (set.isDrawCubicEnabled()) {
                    float dx = (xs[i] - xs[i - 1]) * set.getCubicIntensity();
                    line.cubicTo(xs[i - 1] + dx, ys[i - 1], xs[i] - dx, ys[i], xs[i], ys[i]);
                } else {
                    line.lineTo(xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                float fillValue = set.getFillFormatter() != null
                        ? set.getFillFormatter().getFillLinePosition(set, this) : yMin;
                float fillY = content.bottom - (fillValue - yMin) / (yMax - yMin) * content.height();
                fillY = Math.min(content.bottom, Math.max(content.top, fillY));
                Path fill = new Path(line);
                fill.lineTo(xs[visible - 1], fillY);
                fill.lineTo(xs[0], fillY);
                fill.close();
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(set.getFillColor());
                linePaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, linePaint);
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, linePaint);
            linePaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(set.getValueTextSize() > 0 ? dp(set.getValueTextSize()) : dp(9));
            if (data.getValueTypeface() != null) {
                textPaint.setTypeface(data.getValueTypeface());
            }
            for (int i = 0; i < visible; i++) {
                if (set.isDrawCirclesEnabled()) {
                    linePaint.setColor(set.getCircleColor());
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()), linePaint);
                }
                if (set.isDrawValuesEnabled()) {
                    Entry e = set.getEntryForIndex(i);
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getVal(), e, s, viewPortHandler)
                            : String.valueOf(e.getVal());
                    canvas.drawText(text, xs[i], ys[i] - dp(6), textPaint);
                }
            }
            if (legend.isEnabled() && set.getLabel() != null && !set.getLabel().isEmpty()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), content.left, getHeight() - dp(2), textPaint);
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
        }
        if (!description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, content.right, getHeight() - dp(2), textPaint);
        }
    }
}
