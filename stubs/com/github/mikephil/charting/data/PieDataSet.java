// Stand-in for MPAndroidChart (not served here): entries drawn as pie slices.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Pie series: the gap between slices and how far a highlighted slice moves out.
 */
public class PieDataSet extends DataSet<Entry> {

    private float mSliceSpace;
    private float mSelectionShift = Utils.convertDpToPixel(12f);

    public PieDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /**
     * Gap between slices in dp, at most 20.
     */
    public void setSliceSpace(float spaceDp) {
        mSliceSpace = Utils.convertDpToPixel(Math.max(0f, Math.min(20f, spaceDp)));
    }

    /**
     * In pixels.
     */
    public float getSliceSpace() {
        return mSliceSpace;
    }

    /**
     * Outward move of a highlighted slice, in dp.
     */
    public void setSelectionShift(float shiftDp) {
        mSelectionShift = Utils.convertDpToPixel(shiftDp);
    }

    /**
     * In pixels.
     */
    public float getSelectionShift() {
        return mSelectionShift;
    }
}
