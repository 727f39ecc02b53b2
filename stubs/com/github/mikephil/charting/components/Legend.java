// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.components.Legend (the library is
// not served by any registry): whether the chart draws its legend.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
