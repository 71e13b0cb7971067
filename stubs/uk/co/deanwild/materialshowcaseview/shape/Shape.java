// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The hole a showcase cuts into its dimmed mask around the target.
 */
public interface Shape {

    /** Extra space, in pixels, left between the target's edge and the shape's edge. */
    void setPadding(int padding);

    /** Draws the shape at the target's current place; the showcase passes an erasing paint. */
    void draw(Canvas canvas, Paint paint);

    /** Area the shape covers, padding included, in the overlay's coordinates. */
    Rect getBounds();
}
