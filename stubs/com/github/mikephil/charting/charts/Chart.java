// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.charts.Chart (the library is not
// served by any registry): what its charts share here, the description and no-data texts, the
// legend, the text paint, the entry animation and its phases.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;

public abstract class Chart extends View {

    protected String description = "";
    protected String noDataText = "No chart data available.";
    protected final Legend legend = new Legend();
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float phaseX = 1f;
    protected float phaseY = 1f;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDescription(String desc) {
        this.description = desc == null ? "" : desc;
        invalidate();
    }

    public void setNoDataText(String text) {
        this.noDataText = text == null ? "" : text;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /** Grows the data in from the left and from the bottom over the given milliseconds. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (float) animation.getAnimatedValue();
                phaseY = phaseX;
                invalidate();
            }
        });
        animator.start();
    }

    protected float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
