// Stand-in for MPAndroidChart (not served here): data for a bar chart.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * x labels and one bar data set.
 */
public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, single(dataSet));
    }
}
