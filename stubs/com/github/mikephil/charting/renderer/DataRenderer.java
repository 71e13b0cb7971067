// Stand-in for MPAndroidChart (not served here): the paint a chart draws its data with.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

/**
 * Holds the paint used for lines, bars and slices. Its colour, style and width are set per data
 * set while drawing; a shader set on it by the app stays and colours the data.
 */
public class DataRenderer {

    private final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint getPaintRender() {
        return mRenderPaint;
    }
}
