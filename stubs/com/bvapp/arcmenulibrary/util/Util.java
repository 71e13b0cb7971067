package com.bvapp.arcmenulibrary.util;

import android.content.res.Resources;

/**
 * Stand-in for the com.bvapp arc menu library (not served by the registries here): unit helpers
 * for sizing the menu's buttons.
 */
public class Util {

    private Util() {
    }

    /** Density-independent pixels to pixels for the device's display, rounded. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
