package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Conversions between density-independent pixels (dp), scaled pixels (sp) and screen pixels, using
 * the display metrics of the given context.
 */
public class Units {

    /**
     * Rounds to the nearest pixel. Example: 5dp at density 2.625 gives 13px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Rounds to the nearest dp. Example: 8px at density 2 gives 4dp.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Follows the user's font scale. Example: 16sp at density 2 and font scale 1 gives 32px.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The inverse of spToPx. From Android 14 the font scale may not be linear, so the platform's
     * own conversion is used there.
     */
    public static float pxToSp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, px, metrics);
        }
        return px / metrics.scaledDensity;
    }
}
