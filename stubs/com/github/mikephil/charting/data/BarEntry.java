// Stand-in for MPAndroidChart (not served here): one bar of a bar data set.
package com.github.mikephil.charting.data;

/**
 * A bar's height at an x index.
 */
public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
