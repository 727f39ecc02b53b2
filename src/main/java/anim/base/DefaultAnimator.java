package anim.base;

/**
 * Default animator
 */

public class DefaultAnimator extends BaseAnimator {
}
