// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.charts.PieChart (the library is not
// served by any registry): a view that draws the slices of a PieData as a pie or donut, with the
// slice texts or the legend, and an entry animation.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart {

    private PieData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean drawHole = true;
    private int transparentCircleColor = Color.WHITE;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private boolean drawCenterText = true;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean drawSliceText = true;
    private Highlight[] highlighted;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    /** Removes the data; the chart then shows the no-data text. */
    public void clear() {
        this.data = null;
        this.highlighted = null;
        invalidate();
    }

    public void setDragDecelerationFrictionCoef(float coef) { this.dragDecelerationFrictionCoef = coef; }
    public void setDrawHoleEnabled(boolean enabled) { this.drawHole = enabled; }
    public void setTransparentCircleColor(int color) { this.transparentCircleColor = color; }
    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) { this.holeRadiusPercent = percent; }
    /** Radius of the translucent ring around the hole, in percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) { this.transparentCircleRadiusPercent = percent; }
    public void setDrawCenterText(boolean enabled) { this.drawCenterText = enabled; }
    /** Angle in degrees where the first slice starts (0 is three o'clock). */
    public void setRotationAngle(float angle) { this.rotationAngle = angle; }
    public void setRotationEnabled(boolean enabled) { this.rotationEnabled = enabled; }
    /** Whether each slice's x label is written on it. */
    public void setDrawSliceText(boolean enabled) { this.drawSliceText = enabled; invalidate(); }

    /** Null clears the highlight. */
    public void highlightValues(Highlight[] highs) {
        this.highlighted = highs;
        invalidate();
    }

    /** Grows the slices around the circle over the given milliseconds. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(Easing.getEasingFunctionFromOption(easing));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(dp(12));
        textPaint.setTextAlign(Paint.Align.CENTER);
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set == null || set.getEntryCount() == 0) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(8);
        if (radius <= 0) {
            return;
        }
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float sum = data.getYValueSum();
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = set.getEntryForIndex(i).getVal();
            float sweep = sum > 0 ? value / sum * 360f * phaseY : 0f;
            float gap = sweep > 0 ? Math.min(sweep / 2f, (float) Math.toDegrees(dp(set.getSliceSpace()) / radius)) : 0f;
            if (sweep - gap > 0) {
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, paint);
            }
            if (sweep > 0 && (drawSliceText || data.isDrawValuesEnabled())) {
                double mid = Math.toRadians(angle + sweep / 2f);
                float r = drawHole ? radius * (1f + holeRadiusPercent / 100f) / 2f : radius * 0.6f;
                float tx = cx + (float) (Math.cos(mid) * r);
                float ty = cy + (float) (Math.sin(mid) * r);
                textPaint.setColor(Color.WHITE);
                if (drawSliceText && i < data.getXVals().size()) {
                    canvas.drawText(data.getXVals().get(i), tx, ty, textPaint);
                    ty += dp(14);
                }
                if (data.isDrawValuesEnabled()) {
                    canvas.drawText(String.valueOf(value), tx, ty, textPaint);
                }
            }
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(100);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadiusPercent / 100f, paint);
            paint.setAlpha(255);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * holeRadiusPercent / 100f, paint);
        }
        if (legend.isEnabled()) {
            drawLegend(canvas, set, cx, cy, radius);
        }
        if (!description.isEmpty()) {
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(4), getHeight() - dp(4), textPaint);
        }
    }

    /**
     * One coloured square and label per slice: stacked in the hole for PIECHART_CENTER, otherwise
     * in a row under the pie.
     */
    private void drawLegend(Canvas canvas, PieDataSet set, float cx, float cy, float radius) {
        int count = Math.min(set.getEntryCount(), data.getXVals().size());
        if (count == 0) {
            return;
        }
        float square = dp(10);
        float lineHeight = dp(14) + dp(legend.getYEntrySpace());
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (legend.getPosition() == Legend.LegendPosition.PIECHART_CENTER) {
            float widest = 0f;
            for (int i = 0; i < count; i++) {
                widest = Math.max(widest, textPaint.measureText(data.getXVals().get(i)));
            }
            float left = cx - (square + dp(4) + widest) / 2f;
            float top = cy - count * lineHeight / 2f + dp(legend.getYOffset());
            for (int i = 0; i < count; i++) {
                float y = top + i * lineHeight;
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, y, left + square, y + square, paint);
                canvas.drawText(data.getXVals().get(i), left + square + dp(4), y + square, textPaint);
            }
        } else {
            float x = cx - radius;
            float y = cy + radius + dp(4) - dp(legend.getYOffset());
            for (int i = 0; i < count; i++) {
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, y, x + square, y + square, paint);
                String label = data.getXVals().get(i);
                canvas.drawText(label, x + square + dp(4), y + square, textPaint);
                x += square + dp(4) + textPaint.measureText(label) + dp(legend.getXEntrySpace());
            }
        }
    }
}
