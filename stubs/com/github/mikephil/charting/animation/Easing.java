// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.animation.Easing (the library is
// not served by any registry): the easing curves a chart animation can follow.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Easing {

    public enum EasingOption {
        Linear, EaseInOutQuad
    }

    /** The interpolator that draws the given curve. */
    public static TimeInterpolator getEasingFunctionFromOption(EasingOption option) {
        if (option == EasingOption.EaseInOutQuad) {
            return new AccelerateDecelerateInterpolator();
        }
        return new LinearInterpolator();
    }
}
