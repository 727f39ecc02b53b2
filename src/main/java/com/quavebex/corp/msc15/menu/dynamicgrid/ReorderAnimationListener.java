/*
 * Tracks one reorder animation on the grid: it sets the grid's animating flag at start and clears
 * it at end, notifying the grid each time. Once the flag is cleared, it hands the animated view to
 * finishReorder.
 */
package com.quavebex.corp.msc15.menu.dynamicgrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ReorderAnimationListener extends AnimatorListenerAdapter {
    final View animatedView;
    final DynamicGridView gridView;

    ReorderAnimationListener(DynamicGridView dynamicGridView, View view) {
        this.gridView = dynamicGridView;
        this.animatedView = view;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.gridView.animating = true;
        this.gridView.onAnimationStateChanged();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The flag is cleared and the state change reported before finishReorder runs, so that
        // step sees the grid as no longer animating.
        this.gridView.animating = false;
        this.gridView.onAnimationStateChanged();
        this.gridView.finishReorder(this.animatedView);
    }
}
