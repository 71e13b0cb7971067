// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions the library offers alongside its showcase views.
 */
public class Units {

    /**
     * Scaled pixels to screen pixels, following the display density and the user's font scale.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }
}
