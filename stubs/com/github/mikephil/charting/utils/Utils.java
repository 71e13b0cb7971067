// Stand-in for MPAndroidChart (not served here): unit conversion shared by the chart classes.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/**
 * Converts the density-independent sizes the chart API takes into screen pixels.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Density-independent pixels to screen pixels, using the display density.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
