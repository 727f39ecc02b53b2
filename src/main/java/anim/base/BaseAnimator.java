/*
 * Wraps one AnimatorSet, created in the constructor, which callers fill through getAnimatorSet()
 * and observe through the chainable addListener(). play() then applies the stored repeat settings
 * and duration and starts the set.
 */
package anim.base;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

public abstract class BaseAnimator {
    private AnimatorSet animatorSet;
    private long duration = 1000L;
    private int repeatCount = 0;
    private int repeatMode = ValueAnimator.RESTART;


    public BaseAnimator() {
        animatorSet = new AnimatorSet();
    }

    public void play() {

        // AnimatorSet has no repeat setting of its own, so each ValueAnimator child gets the
        // repeat count and mode, and children of other types are left as they are.
        for (Animator animator : animatorSet.getChildAnimations()) {
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).setRepeatCount(repeatCount);
                ((ValueAnimator) animator).setRepeatMode(repeatMode);
            }
        }
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    /**
     *
     * @return animator set
     */
    public AnimatorSet getAnimatorSet() {
        return animatorSet;
    }

    public BaseAnimator addListener(Animator.AnimatorListener listener) {
        animatorSet.addListener(listener);
        return this;
    }
}
