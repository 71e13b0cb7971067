// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.graphics.Point;
import android.view.View;
import android.view.ViewOutlineProvider;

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
        Animator reveal = circle(overlay, center, 0f, farthestCornerDistance(overlay, center));
        reveal.setDuration(duration);
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setClipToOutline(false);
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
        Animator conceal = circle(overlay, center, farthestCornerDistance(overlay, center), 0f);
        conceal.setDuration(duration);
        conceal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setClipToOutline(false);
                overlay.setVisibility(View.INVISIBLE);
                if (onHidden != null) {
                    onHidden.run();
                }
            }
        });
        conceal.start();
    }

    /**
     * Clips the overlay to a circle around the center whose radius runs from one value to the
     * other, frame by frame on the UI thread.
     */
    private static Animator circle(final View overlay, final Point center, float from, float to) {
        final float[] radius = {from};
        overlay.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int r = (int) radius[0];
                outline.setOval(center.x - r, center.y - r, center.x + r, center.y + r);
            }
        });
        overlay.setClipToOutline(true);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(update -> {
            radius[0] = (float) update.getAnimatedValue();
            overlay.invalidateOutline();
        });
        return animator;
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
