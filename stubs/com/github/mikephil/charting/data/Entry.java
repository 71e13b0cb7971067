// Stand-in for MPAndroidChart (not served here): one value of a data set at an x index.
package com.github.mikephil.charting.data;

/**
 * A y value placed at an x index (the position in the chart data's x labels).
 */
public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
