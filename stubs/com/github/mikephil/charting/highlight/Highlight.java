// Stand-in for MPAndroidChart (not served here): which value of a chart is highlighted.
package com.github.mikephil.charting.highlight;

/**
 * Points at the entry at an x index in one data set.
 */
public class Highlight {

    private final int mXIndex;
    private final int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Highlight)) {
            return false;
        }
        Highlight other = (Highlight) o;
        return other.mXIndex == mXIndex && other.mDataSetIndex == mDataSetIndex;
    }

    @Override
    public int hashCode() {
        return 31 * mXIndex + mDataSetIndex;
    }
}
