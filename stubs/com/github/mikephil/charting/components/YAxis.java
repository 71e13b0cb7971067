// Stand-in for MPAndroidChart (not served here): a vertical value axis.
package com.github.mikephil.charting.components;

/**
 * Left or right value axis: its range (fixed ends or worked out from the data with extra space),
 * direction and label count.
 */
public class YAxis extends AxisBase {

    /**
     * The side an axis sits on.
     */
    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private final AxisDependency mAxisDependency;
    private boolean mInverted;
    private boolean mStartAtZero = true;
    private float mSpaceTop = 10f;
    private float mSpaceBottom = 10f;
    private final int mLabelCount = 6;

    public YAxis(AxisDependency axis) {
        mAxisDependency = axis;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    /**
     * Inverted, the minimum is at the top.
     */
    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    public boolean isInverted() {
        return mInverted;
    }

    /**
     * When on, a range worked out from data includes 0.
     */
    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    /**
     * Space above the largest value, in percent of the range; used when the maximum is not fixed.
     */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    /**
     * Works out the axis range from the data's smallest and largest values. Fixed ends stay;
     * free ends get startAtZero and the top/bottom space applied.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (mStartAtZero) {
            if (!mCustomAxisMin && min > 0f) {
                min = 0f;
            }
            if (!mCustomAxisMax && max < 0f) {
                max = 0f;
            }
        }
        if (Math.abs(max - min) == 0f) {
            if (!mCustomAxisMax) {
                max += 1f;
            }
            if (!mCustomAxisMin) {
                min -= 1f;
            }
        }
        float range = Math.abs(max - min);
        if (!mCustomAxisMin) {
            min -= range / 100f * mSpaceBottom;
        }
        if (!mCustomAxisMax) {
            max += range / 100f * mSpaceTop;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
