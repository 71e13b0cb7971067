// Stand-in for MPAndroidChart (not served here): the legend settings of a chart.
package com.github.mikephil.charting.components;

/**
 * Where the legend (a coloured square and label per entry) goes, its spacing, wrapping and the
 * largest share of the chart height it may take. The chart lays it out and draws it.
 */
public class Legend extends ComponentBase {

    /**
     * Legend places outside the chart; each sets the vertical and horizontal alignment.
     */
    public enum LegendPosition {
        BELOW_CHART_LEFT,
        BELOW_CHART_CENTER,
        BELOW_CHART_RIGHT,
        ABOVE_CHART_LEFT,
        ABOVE_CHART_CENTER,
        ABOVE_CHART_RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP,
        CENTER,
        BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT,
        CENTER,
        RIGHT
    }

    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private float mXEntrySpace = 6f;
    private float mYEntrySpace = 0f;
    private boolean mWordWrapEnabled;
    private float mMaxSizePercent = 0.95f;

    public LegendPosition getPosition() {
        return mPosition;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
        switch (position) {
            case ABOVE_CHART_LEFT:
            case ABOVE_CHART_CENTER:
            case ABOVE_CHART_RIGHT:
                mVerticalAlignment = LegendVerticalAlignment.TOP;
                break;
            default:
                mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
                break;
        }
        switch (position) {
            case BELOW_CHART_CENTER:
            case ABOVE_CHART_CENTER:
                mHorizontalAlignment = LegendHorizontalAlignment.CENTER;
                break;
            case BELOW_CHART_RIGHT:
            case ABOVE_CHART_RIGHT:
                mHorizontalAlignment = LegendHorizontalAlignment.RIGHT;
                break;
            default:
                mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
                break;
        }
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    /**
     * Space between entries on a line, in dp.
     */
    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    /**
     * Space between wrapped lines, in dp.
     */
    public float getYEntrySpace() {
        return mYEntrySpace;
    }

    public void setYEntrySpace(float space) {
        mYEntrySpace = space;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrapEnabled;
    }

    /**
     * When on, entries that do not fit the line go to the next one.
     */
    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public float getMaxSizePercent() {
        return mMaxSizePercent;
    }

    /**
     * Largest share (0 to 1) of the chart height the legend may take.
     */
    public void setMaxSizePercent(float maxSize) {
        mMaxSizePercent = maxSize;
    }
}
