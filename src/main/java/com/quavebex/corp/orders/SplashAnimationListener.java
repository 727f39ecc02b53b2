/*
 * Acts only when an animation on frmSplash ends: it shows the splash progress bar and message,
 * then fades both in together.
 */
package com.quavebex.corp.orders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

class SplashAnimationListener implements Animator.AnimatorListener {
    final frmSplash owner;

    SplashAnimationListener(frmSplash splash) {
        owner = splash;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Both views are made visible first so the fade from alpha 0 to 1 can be seen.
        // setDuration(500) on the set gives each of the two animators the same half-second length.
        owner.pBar.setVisibility(View.VISIBLE);
        owner.tvTexto.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(owner.pBar, "alpha", 0f, 1f);
        ObjectAnimator messageAnimator = ObjectAnimator.ofFloat(owner.tvTexto, "alpha", 0f, 1f);

        animatorSet.playTogether(progressAnimator, messageAnimator);
        animatorSet.setDuration(500).start();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
