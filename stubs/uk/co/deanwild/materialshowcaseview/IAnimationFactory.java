// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Point;
import android.view.View;

/**
 * How a showcase overlay appears and goes away. The overlay must already be attached to a window.
 */
public interface IAnimationFactory {

    /**
     * Makes the overlay visible, animating from the highlighted point (the overlay's center when
     * point is null). onShown, when not null, runs once the overlay is fully shown.
     */
    void animateInView(View overlay, Point point, long duration, Runnable onShown);

    /**
     * Hides the overlay, animating towards the highlighted point (the overlay's center when point
     * is null). onHidden, when not null, runs once the overlay is hidden.
     */
    void animateOutView(View overlay, Point point, long duration, Runnable onHidden);
}
