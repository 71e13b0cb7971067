// Stand-in for MPAndroidChart (not served here): data for a line chart.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * x labels and one line data set.
 */
public class LineData extends ChartData<LineDataSet> {

    public LineData(List<String> xVals, LineDataSet dataSet) {
        super(xVals, single(dataSet));
    }
}
