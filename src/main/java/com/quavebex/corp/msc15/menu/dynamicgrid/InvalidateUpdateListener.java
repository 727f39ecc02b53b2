/*
 * Invalidates the grid view on every frame of a value animation, so the view redraws at each new
 * animated value.
 */
package com.quavebex.corp.msc15.menu.dynamicgrid;

import android.animation.ValueAnimator;

class InvalidateUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final DynamicGridView view;

    InvalidateUpdateListener(DynamicGridView dynamicGridView) {
        this.view = dynamicGridView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        this.view.invalidate();
    }
}
