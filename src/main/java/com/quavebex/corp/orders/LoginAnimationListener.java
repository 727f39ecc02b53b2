package com.quavebex.corp.orders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * When the first animation ends, this shows the exit button and remember checkbox.
 */
class LoginAnimationListener implements Animator.AnimatorListener {

    final frmLogin v;

    final AnimatorSet animatorSet;

    LoginAnimationListener(frmLogin frmLogin, AnimatorSet mAnimatorSet) {
        v = frmLogin;
        animatorSet = mAnimatorSet;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        v.btnExit.setVisibility(View.VISIBLE);
        v.chkRemember.setVisibility(View.VISIBLE);
        // A duration set on an AnimatorSet overrides its children's, so each runs 250 ms.
        animatorSet.setDuration(250).start();
        // The checkbox slides up from 400 px below over 500 ms.
        ObjectAnimator.ofFloat(v.chkRemember, "translationY", 400f, 0f).setDuration(500).start();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
