/*
 * Slides views vertically in or out by their own height, shakes them, fades background colors, and
 * builds or restarts alpha fades. Each slide method builds a TranslateAnimation whose direction
 * and end state depend on whether viewType is View.VISIBLE. It makes the view visible so it is
 * drawn while it moves. For View.GONE it applies that visibility only after the motion ends,
 * posted to a Handler. The two CircularRevealCardView overloads repeat this logic and forward the
 * end event to a caller listener, but they differ in when they forward it relative to hiding.
 */
package com.zenrilor.messaging.common.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;
import com.zenrilor.messages.improved.R;

public class AnimatorUtils {

    /**
     * Slides the view downward. With View.VISIBLE it enters from one height above its place; with
     * any other value it leaves downward by its height. For a 200px view, VISIBLE animates Y from
     * -200 to 0 and GONE from 0 to 200. Before the first layout getHeight() is 0, so the slide
     * moves no distance.
     */
    public static void slideToBottom(final View view, int viewType){
        TranslateAnimation translateAnimation;
        if(viewType == View.VISIBLE){
            translateAnimation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        }else{
            translateAnimation = new TranslateAnimation(0, 0, 0, view.getHeight());
        }
        // The duration comes from the platform's medium animation time resource, not from a fixed
        // number.
        translateAnimation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        // Fill-after holds an entering view at its final offset. Exits do not fill, so an exit
        // that does not end in GONE returns to its place when it finishes.
        if(viewType == View.VISIBLE){
            translateAnimation.setFillAfter(true);
        }

        // The fast-out-slow-in interpolator resource is used only from Lollipop on; older levels
        // fall back to accelerate-decelerate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.fast_out_slow_in);
        } else {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.accelerate_decelerate);
        }
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only View.GONE changes visibility at the end. Any other value that is not
                // VISIBLE leaves the view VISIBLE after its exit slide.
                if(viewType == View.GONE){
                    // Posting defers setVisibility until after the animation callback returns. new
                    // Handler() binds to the calling thread's Looper, so this must run on a thread
                    // that has one, such as the main thread.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewType);
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The view must be VISIBLE before startAnimation; otherwise a hidden view would not be
        // drawn during an entering slide.
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(translateAnimation);
    }

    /**
     * Mirror of slideToBottom. VISIBLE enters from one height below (a 200px view goes from 200 to
     * 0), and other values leave upward (0 to -200). Duration, fill, interpolator and GONE
     * handling are the same.
     */
    public static void slideToTop(final View view, int viewType){
        TranslateAnimation translateAnimation;
        if(viewType == View.VISIBLE){
            translateAnimation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        }else{
            translateAnimation = new TranslateAnimation(0, 0, 0, -view.getHeight());
        }
        translateAnimation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        if(viewType == View.VISIBLE){
            translateAnimation.setFillAfter(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.fast_out_slow_in);
        } else {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.accelerate_decelerate);
        }
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(viewType == View.GONE){
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewType);
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(translateAnimation);
    }

    /**
     * Does nothing when either argument is null; otherwise plays the app's shake animation
     * resource on the view.
     */
    public static void shakeView(Context context, View view){
        if(view !=null && context !=null){
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
        }
    }

    /**
     * Change color from fromColor to toColor
     */
    public static void changeColor(Context context, View view, int fromColor, int toColor){
        // ArgbEvaluator blends all four ARGB channels, so any alpha difference between the two
        // colors fades too. Each frame's boxed value is unboxed into the background color.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        // The duration is fixed at 600 ms, unlike the slide methods, which read it from a system
        // resource.
        colorAnimation.setDuration(600);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * Returns an unstarted animation; the duration is in milliseconds, and the caller must start
     * it, for example through animateIn.
     */
    public static Animation getAlphaAnimation(float fromAlpha, float toAlpha, int duration) {
        Animation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);

        alphaAnimation.setInterpolator(new FastOutSlowInInterpolator());
        alphaAnimation.setDuration(duration);

        return alphaAnimation;
    }

    public static void animateIn(View view, Animation animation) {
        // Clearing and resetting first stops any running animation and rewinds this instance, so a
        // reused Animation starts from its beginning rather than its old state.
        view.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * Same slide as the View overload, but the listener's onAnimationEnd is also forwarded. Only
     * that callback is forwarded, and the listener must be non-null.
     */
    public static void slideToBottom(final CircularRevealCardView view, int viewType, Animation.AnimationListener animationListener){
        TranslateAnimation translateAnimation;
        if(viewType == View.VISIBLE){
            translateAnimation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        }else{
            translateAnimation = new TranslateAnimation(0, 0, 0, view.getHeight());
        }
        translateAnimation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        if(viewType == View.VISIBLE){
            translateAnimation.setFillAfter(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.fast_out_slow_in);
        } else {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.accelerate_decelerate);
        }
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(viewType == View.GONE){
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewType);
                        }
                    });
                }
                // This is called directly inside onAnimationEnd, so for View.GONE the listener
                // runs before the posted visibility change has taken effect.
                animationListener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(translateAnimation);
    }

    public static void slideToTop(final CircularRevealCardView view, int viewType, Animation.AnimationListener animationListener){
        TranslateAnimation translateAnimation;
        if(viewType == View.VISIBLE){
            translateAnimation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        }else{
            translateAnimation = new TranslateAnimation(0, 0, 0, -view.getHeight());
        }
        translateAnimation.setDuration(view.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        if(viewType == View.VISIBLE){
            translateAnimation.setFillAfter(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.fast_out_slow_in);
        } else {
            translateAnimation.setInterpolator(view.getContext(), android.R.interpolator.accelerate_decelerate);
        }
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(viewType == View.GONE){
                    // Here the listener runs inside the posted runnable, after setVisibility. For
                    // View.GONE, callers therefore see the card already gone, unlike in the card
                    // slideToBottom overload.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(viewType);
                            animationListener.onAnimationEnd(animation);
                        }
                    });
                } else {
                    // Cases other than GONE forward the end event immediately.
                    animationListener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.startAnimation(translateAnimation);
    }
}
