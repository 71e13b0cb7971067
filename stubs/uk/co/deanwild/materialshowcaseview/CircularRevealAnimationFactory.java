// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Reveals the overlay as a circle growing out of the highlighted point and hides it by shrinking
 * the circle back into that point. Needs API 21.
 */
public class CircularRevealAnimationFactory implements IAnimationFactory {

    public CircularRevealAnimationFactory() {
    }

    @Override
    public void animateInView(View overlay, Point point, long duration, final Runnable onShown) {
        overlay.setVisibility(View.VISIBLE);
        if (!overlay.isAttachedToWindow()) {
            if (onShown != null) {
                onShown.run();
            }
            return;
        }
        Point center = centerOf(overlay, point);
        Animator reveal = ViewAnimationUtils.createCircularReveal(overlay, center.x, center.y,
                0f, farthestCornerDistance(overlay, center));
        reveal.setDuration(duration);
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onShown != null) {
                    onShown.run();
                }
            }
        });
        reveal.start();
    }

    @Override
    public void animateOutView(final View overlay, Point point, long duration, final Runnable onHidden) {
        if (!overlay.isAttachedToWindow() || overlay.getVisibility() != View.VISIBLE) {
            overlay.setVisibility(View.INVISIBLE);
            if (onHidden != null) {
                onHidden.run();
            }
            return;
        }
        Point center = centerOf(overlay, point);
        Animator conceal = ViewAnimationUtils.createCircularReveal(overlay, center.x, center.y,
                farthestCornerDistance(overlay, center), 0f);
        conceal.setDuration(duration);
        conceal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setVisibility(View.INVISIBLE);
                if (onHidden != null) {
                    onHidden.run();
                }
            }
        });
        conceal.start();
    }

    private static Point centerOf(View overlay, Point point) {
        if (point != null) {
            return point;
        }
        return new Point(overlay.getWidth() / 2, overlay.getHeight() / 2);
    }

    // The circle must reach every corner of the overlay to uncover all of it.
    private static float farthestCornerDistance(View overlay, Point center) {
        float dx = Math.max(center.x, overlay.getWidth() - center.x);
        float dy = Math.max(center.y, overlay.getHeight() - center.y);
        return (float) Math.hypot(dx, dy);
    }
}
