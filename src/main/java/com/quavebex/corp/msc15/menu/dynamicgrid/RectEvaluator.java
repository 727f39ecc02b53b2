/*
 * Animates a Rect by interpolating each of its four edges separately between a start rectangle and
 * an end rectangle.
 */
package com.quavebex.corp.msc15.menu.dynamicgrid;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

class RectEvaluator implements TypeEvaluator {
    RectEvaluator(DynamicGridView dynamicGridView) {
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        Rect start = (Rect) startValue;
        Rect end = (Rect) endValue;
        return new Rect(interpolate(start.left, end.left, fraction), interpolate(start.top, end.top, fraction), interpolate(start.right, end.right, fraction), interpolate(start.bottom, end.bottom, fraction));
    }

    /**
     * Linear blend truncated toward zero by the int cast: start 10, end 30, fraction 0.5 gives 10
     * + 0.5 * 20 = 20.
     */
    public int interpolate(int start, int end, float fraction) {
        return (int) (start + fraction * (end - start));
    }
}
