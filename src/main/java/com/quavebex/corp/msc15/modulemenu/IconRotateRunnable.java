/*
 * Runs a damped left-right shake on one view, centred on the view itself, after a 2 s delay.
 * Before animating, it resets every transform property to identity, so each run starts from rest
 * even if an earlier run left the view tilted. The end listener then chains further runs, so a
 * single post of this runnable keeps the icon shaking.
 */
package com.quavebex.corp.msc15.modulemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import anim.base.BaseAnimator;
import anim.base.DefaultAnimator;

class IconRotateRunnable implements Runnable {
    final View target;

    IconRotateRunnable(MenuBuilder menuBuilder, View view) {
        this.target = view;
    }

    @Override
    public void run() {
        // The pivot comes from the measured size, so this must run after the view has been laid
        // out; an unmeasured view reports 0 and would rotate around its top-left corner.
        BaseAnimator rotateAnimator = new DefaultAnimator();
        this.target.setPivotX(this.target.getMeasuredWidth() / 2.0f);
        this.target.setPivotY(this.target.getMeasuredHeight() / 2.0f);
        // Alpha, scale, translation and all three rotations go back to identity, so only the
        // rotation below changes the view.
        View view = this.target;
        view.setAlpha(1.0f);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        view.setRotation(0.0f);
        view.setRotationY(0.0f);
        view.setRotationX(0.0f);
        // Rotation keyframes in degrees swing to ±10, then ±6, then ±3, and come back to 0, so the
        // icon ends upright.
        rotateAnimator.getAnimatorSet().playTogether(new Animator[]{ObjectAnimator.ofFloat(view, "rotation", new float[]{0.0f, 10.0f, -10.0f, 6.0f, -6.0f, 3.0f, -3.0f, 0.0f})});
        rotateAnimator.getAnimatorSet().setStartDelay(2000);
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // Restarting from the end callback repeats the shake while the icon stays
                // attached to a window, with 3 s between runs.
                if (target.getWindowToken() == null) {
                    return;
                }
                animator.setStartDelay(3000);
                animator.start();
            }
        });
        rotateAnimator.play();
    }
}
