/*
 * Per-frame update for an int ValueAnimator that resizes a card: each frame writes the animated
 * value into the card's layout height, then hides the item layout and shows the stop layout.
 * HistoryActivityHolder attaches it when expanding a card.
 */
package com.quavebex.corp.msc15.master.holders;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

class ExpandAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final CardView card;
    final RelativeLayout itemLayout;
    final RelativeLayout stopLayout;

    ExpandAnimationListener(HistoryActivityHolder historyActivityHolder, CardView card, RelativeLayout itemLayout, RelativeLayout stopLayout) {
        this.card = card;
        this.itemLayout = itemLayout;
        this.stopLayout = stopLayout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int height = (int) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams params = card.getLayoutParams();
        params.height = height;
        // Setting the params again requests a new layout, which is what makes the height change
        // visible on each frame.
        card.setLayoutParams(params);
        itemLayout.setVisibility(View.GONE);
        stopLayout.setVisibility(View.VISIBLE);
    }
}
