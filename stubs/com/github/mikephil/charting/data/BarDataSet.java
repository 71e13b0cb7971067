// Stand-in for MPAndroidChart (not served here): entries drawn as bars.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Bar series; colours and value text come from DataSet.
 */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }
}
