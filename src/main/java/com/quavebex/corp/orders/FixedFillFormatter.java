package com.quavebex.corp.orders;

import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * The fill area always ends at y = -10, whatever the data set or chart bounds.
 */
class FixedFillFormatter implements FillFormatter {
    FixedFillFormatter(frmdatausage frmdatausage) {
    }

    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        float fillMin = -10;
        return fillMin;
    }
}
