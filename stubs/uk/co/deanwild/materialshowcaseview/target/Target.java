// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Something a showcase highlights, located in the coordinates of the showcase overlay that draws
 * it. Shapes ask it again on every draw, so a target that moves is followed.
 */
public interface Target {

    /** Center of the target, in the overlay's coordinates. */
    Point getPoint();

    /** Area the target covers, in the overlay's coordinates. */
    Rect getBounds();
}
