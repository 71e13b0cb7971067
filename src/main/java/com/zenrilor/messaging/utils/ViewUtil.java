/*
 * Provides helpers for showing, hiding, zooming and centering views, and for telling a tap from a
 * long press and a very long press. The fade and slide helpers build their animations from one set
 * of shared builders and hand them to animateIn or animateOut. animateOut returns a future that
 * completes once the view has reached its target visibility. The press detector keeps its state in
 * static fields, so every view wired through setOnVeryLongClickListener shares that state.
 */
package com.zenrilor.messaging.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.zenrilor.messaging.interfaces.OnVeryLongClickListener;
import com.zenrilor.messaging.ui.view.ComposeView;

public class ViewUtil {
    /**
     * Set when either delayed press callback has fired; ACTION_UP reads it to choose between a
     * click and a long-press outcome. It is static, so it is shared by every view set up here.
     */
    private static boolean goneFlag = false;
    private static View view;

    private static Animation getAlphaAnimation(float from, float to, int duration) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.setDuration(duration);
        return animation;
    }

    /**
     * The set is built with sharing on, so its own interpolator and duration apply to both child
     * animations.
     */
    private static AnimationSet getAlphaSlideAnimation(float alphaFrom, float alphaTo, float slideFrom, float slideTo, int duration) {
        AnimationSet alphaSlide = new AnimationSet(true);
        alphaSlide.setFillEnabled(true);
        alphaSlide.setInterpolator(new FastOutSlowInInterpolator());
        alphaSlide.setDuration(duration);

        alphaSlide.addAnimation(getAlphaAnimation(alphaFrom, alphaTo, duration));
        alphaSlide.addAnimation(getSlideBottomAnimation(slideFrom, slideTo, duration));

        return alphaSlide;
    }

    private static Animation getSlideBottomAnimation(float from, float to, int duration) {
        TranslateAnimation slide = new TranslateAnimation(0, 0, from, to);
        slide.setDuration(duration);
        slide.setInterpolator(new FastOutSlowInInterpolator());
        return slide;
    }

    /**
     * Does nothing if the view is already VISIBLE, so calling this twice will not restart the
     * fade.
     */
    public static void animateIn(View view, Animation animation) {
        if (view.getVisibility() == View.VISIBLE) {
            Log.d(ComposeView.Companion.getTAG(), "animateIn Failed");
            return;
        }
        Log.d(ComposeView.Companion.getTAG(), "animateIn ");

        view.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * The future completes with true either at once, when the view already has the target
     * visibility, or in onAnimationEnd after the visibility is applied. The animation's existing
     * listener is replaced.
     */
    public static ListenableFuture<Boolean> animateOut(View view, Animation animation, int visibility, int startOffset) {
        final SettableFuture<Boolean> future = new SettableFuture<>();
        if (view.getVisibility() == visibility) {
            future.set(true);
        } else {
            view.clearAnimation();
            animation.reset();
            animation.setStartTime(0);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(visibility);
                    future.set(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animation);
        }
        return future;
    }

    public static void fadeIn(View view, int duration) {
        animateIn(view, getAlphaAnimation(0f, 1f, duration));
    }

    public static ListenableFuture<Boolean> fadeOut(View view, int duration) {
        return fadeOut(view, duration, View.GONE);
    }

    public static ListenableFuture<Boolean> fadeOut(View view, int duration, int visibility) {
        return animateOut(view, getAlphaAnimation(1f, 0f, duration), visibility, 0);
    }

    /**
     * The slide distance is the view's height at call time, so a view that has not been laid out
     * yet (height 0) only fades.
     */
    public static ListenableFuture<Boolean> fadeSlideOut(View view, int duration, int visibility, int startOffset) {
        return animateOut(view, getAlphaSlideAnimation(1f, 0f, 0f, view.getHeight(), duration), visibility, startOffset);
    }

    /**
     * A press lets go of only one outcome. Release before 1.5 s gives a click; release between 1.5
     * s and 8 s gives a long click; at 8 s the very-long callback fires while the finger is still
     * down, and the release then does nothing more. The Handler is created on the calling thread's
     * looper.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setOnVeryLongClickListener(View view,
                                                  View.OnLongClickListener longClickListener,
                                                  View.OnClickListener clickListener,
                                                  OnVeryLongClickListener veryLongClickListener) {
        ViewUtil.view = view;
        // A one-element array so the lambdas can change it.
        final boolean[] longPressed = {false};
        Handler handler = new Handler();
        view.setSoundEffectsEnabled(true);
        view.setHapticFeedbackEnabled(true);
        view.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    goneFlag = false;
                    view.setPressed(true);
                    // long press after 1.5 s, very long press after 8 s
                    handler.postDelayed(() -> {
                        veryLongClickListener.onVeryLongClick(view);
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        goneFlag = true;
                        // Cleared so the coming ACTION_UP does not also fire the long click.
                        longPressed[0] = false;
                    }, 8000);
                    handler.postDelayed(() -> {
                        goneFlag = true;
                        longPressed[0] = true;
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }, 1500);
                    break;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Drops both pending callbacks, so a callback that has not yet fired never
                    // runs after release.
                    handler.removeCallbacksAndMessages(null);
                    if (!goneFlag) {
                        clickListener.onClick(view);
                        // Returning false leaves the tap event unconsumed.
                        return false;
                    } else {
                        if (longPressed[0]) {
                            longClickListener.onLongClick(view);
                        }
                    }
                    break;
                // A cancelled gesture only stops the timers and fires no listener.
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    handler.removeCallbacksAndMessages(null);
                    break;
            }

            return true;
        });
    }

    /**
     * Only a positive factor makes the view visible; zero or less changes the scale without
     * touching visibility.
     */
    public static void animateZoom(View view, float zoomFactor) {
        if (zoomFactor > 0 && view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);
        view.setScaleX(zoomFactor);
        view.setScaleY(zoomFactor);
    }

    /**
     * Shrinks the view around its centre from its current scale to 0 in 250 ms. At the end it sets
     * GONE and scale 0, so the view stays hidden after clearAnimation drops the fill.
     */
    public static void animateZoomOut(View view) {
        Animation animation = new ScaleAnimation(view.getScaleX(), 0f, view.getScaleY(), 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.setScaleX(0);
                view.setScaleY(0);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(250);
        animation.setInterpolator(new OvershootInterpolator());
        view.startAnimation(animation);
    }

    /**
     * The work is posted so that the measured size and window location are read after layout. For
     * example, with a screen width of 1080, a view width of 200 and a window x of 100, mid is 440
     * and the view moves 340 to the right. The translation moves only the drawing; the view's
     * layout position is unchanged, and the caller's listener gets the end event.
     */
    public static void moveViewToScreenCenter(View view, View parent, Activity activity, Animation.AnimationListener listener) {
        view.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int statusBarHeight = Math.abs(Utils.getStatusBarHeight(activity));
                int dmHeight = Math.abs(Utils.getDmHeightPixels(activity));

                int absoluteX, absoluteY;

                int[] location = new int[2];
                view.getLocationInWindow(location);
                absoluteX = location[0];
                // Subtracted so that x and y share the space below the status bar that the centre
                // values also use.
                absoluteY = location[1] - statusBarHeight;

                int mid = dm.widthPixels / 2 - view.getMeasuredWidth() / 2;
                // Centres vertically in the height that is left after the status bar. For example,
                // (2340 − 60) / 2 − 100 / 2 = 1090.
                int midHeight = (dmHeight - statusBarHeight) / 2 - view.getMeasuredHeight() / 2;

                TranslateAnimation animation = new TranslateAnimation(0, mid - absoluteX, 0, midHeight - absoluteY);
                animation.setDuration(600);
                animation.setInterpolator(new LinearOutSlowInInterpolator());
                animation.setAnimationListener(listener);
                view.startAnimation(animation);
            }
        });
    }

    /**
     * Applies the same centre values as moveViewToScreenCenter, but right away through setX and
     * setY. These are positions in the parent's coordinates, not an animation.
     */
    public static void setViewToScreenCenter(View view, View parent, Activity activity) {
        view.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int statusBarHeight = Math.abs(Utils.getStatusBarHeight(activity));
                int dmHeight = Math.abs(Utils.getDmHeightPixels(activity));

                int mid = dm.widthPixels / 2 - view.getMeasuredWidth() / 2;
                int midHeight = (dmHeight - statusBarHeight) / 2 - view.getMeasuredHeight() / 2;

                view.setX(mid);
                view.setY(midHeight);
            }
        });
    }

    /**
     * Checks the starting view first, then each ancestor, and returns the first one whose id
     * matches.
     */
    public static ViewParent findParentRecursively(View view, int recursiveCallerViewId) {
        if (view.getId() == recursiveCallerViewId) {
            return (ViewParent) view;
        }
        try {
            // Above the topmost View, getParent returns a parent that is not a View, so this cast
            // throws. The catch then returns null, ending the search.
            View parent = (View) view.getParent();
            if (parent == null) {
                return null;
            }
            return findParentRecursively(parent, recursiveCallerViewId);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * GONE also removes the views from layout, not only from sight.
     */
    public static void hideViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    public static void showViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
