// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Point;
import android.view.View;

/**
 * Fades the whole overlay in and out; works on every API level.
 */
public class FadeAnimationFactory implements IAnimationFactory {

    public FadeAnimationFactory() {
    }

    @Override
    public void animateInView(final View overlay, Point point, long duration, final Runnable onShown) {
        overlay.animate().cancel();
        overlay.setAlpha(0f);
        overlay.setVisibility(View.VISIBLE);
        overlay.animate().alpha(1f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (onShown != null) {
                    onShown.run();
                }
            }
        });
    }

    @Override
    public void animateOutView(final View overlay, Point point, long duration, final Runnable onHidden) {
        overlay.animate().cancel();
        overlay.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                overlay.setVisibility(View.INVISIBLE);
                overlay.setAlpha(1f);
                if (onHidden != null) {
                    onHidden.run();
                }
            }
        });
    }
}
