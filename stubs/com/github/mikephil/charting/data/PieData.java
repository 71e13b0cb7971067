// Stand-in for MPAndroidChart (not served here): data for a pie chart.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * x labels and one pie data set.
 */
public class PieData extends ChartData<PieDataSet> {

    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, single(dataSet));
    }

    /**
     * The pie's only data set.
     */
    public PieDataSet getDataSet() {
        return getDataSetByIndex(0);
    }

    /**
     * Sum of the slices' absolute values.
     */
    public float getYValueSum() {
        return getDataSet().getYValueSum();
    }
}
