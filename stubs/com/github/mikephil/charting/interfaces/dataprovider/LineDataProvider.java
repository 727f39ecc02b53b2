// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
// (the library is not served by any registry): a chart that holds line data.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {

    LineData getLineData();
}
