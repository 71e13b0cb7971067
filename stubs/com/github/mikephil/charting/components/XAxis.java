// Stand-in for MPAndroidChart (not served here): the horizontal axis with the x labels.
package com.github.mikephil.charting.components;

/**
 * Where the x labels go and how far they are turned.
 */
public class XAxis extends AxisBase {

    /**
     * Side of the chart the labels are drawn on.
     */
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private float mLabelRotationAngle;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /**
     * Degrees; negative turns the labels anticlockwise.
     */
    public void setLabelRotationAngle(float angle) {
        mLabelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return mLabelRotationAngle;
    }
}
