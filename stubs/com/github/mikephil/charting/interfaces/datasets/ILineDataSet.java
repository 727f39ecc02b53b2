// Stands in for MPAndroidChart 2.x com.github.mikephil.charting.interfaces.datasets.ILineDataSet
// (the library is not served by any registry): what a line chart reads from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);
}
