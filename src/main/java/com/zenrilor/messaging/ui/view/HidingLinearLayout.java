/*
 * A LinearLayout that animates its own appearance and disappearance. hide() shrinks it
 * horizontally toward its right edge while fading it out, then removes it from layout. show() does
 * the reverse. Both methods do nothing when the view is disabled or already in the requested
 * state.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class HidingLinearLayout extends LinearLayout {
    public HidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void hide() {
        // The check is against GONE, not against an animation in progress. Calling hide twice
        // during the 150 ms fade restarts the animation from full size.
        if (isEnabled() && getVisibility() != View.GONE) {
            AnimationSet s = new AnimationSet(true);
            // The pivot is at 100% of the width and 50% of the height, so the content collapses
            // toward its right edge while its height stays the same.
            s.addAnimation(new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1.f,
                    Animation.RELATIVE_TO_SELF, 0.5f));
            s.addAnimation(new AlphaAnimation(1, 0));
            s.setDuration(100);

            s.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view becomes GONE only after the animation ends, so it keeps its layout
                    // space while it fades out.
                    setVisibility(View.GONE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            animateWith(s);
        }
    }

    public void show() {
        if (isEnabled() && getVisibility() != View.VISIBLE) {
            // The view is made visible before the animation starts; otherwise the animation would
            // play on a view that cannot be seen.
            setVisibility(View.VISIBLE);
            AnimationSet s = new AnimationSet(true);
            s.addAnimation(new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1.f,
                    Animation.RELATIVE_TO_SELF, 0.5f));
            s.addAnimation(new AlphaAnimation(0, 1));
            s.setDuration(100);

            animateWith(s);
        }
    }

    private void animateWith(Animation animation) {
        // This overrides the 100 ms set by hide and show, so both animations actually last 150 ms.
        animation.setDuration(150);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        startAnimation(animation);
    }
}
