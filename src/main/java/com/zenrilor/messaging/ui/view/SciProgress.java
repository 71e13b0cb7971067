/*
 * Draws a thin horizontal progress bar: a full-width base strip, a filled strip proportional to
 * progress/max and, until progress reaches max, a short lighter segment that sweeps repeatedly
 * across the filled part. An endless animator drives that sweep by setting unit through setUnit
 * and invalidating on each frame, so the view redraws continuously while attached. Detaching
 * cancels both endless animators and reattaching restarts them. setProgress animates from the
 * current value to the target by calling its non-animated form on each frame, which stores the
 * value and requests a redraw; progress is kept across instance state in a Bundle.
 */
package com.zenrilor.messaging.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class SciProgress extends View {
    /**
     * progress is the current value drawn against max; max must be nonzero because onDraw divides
     * by it.
     */
    private int progressColor = Color.WHITE, progressAniColor = 0xFF999999,
    unfilledSectionColor = Color.GRAY, max = 100, progress;
    private float unit;
    private Paint progressPaint, progressAniPaint, progressBasePaint;
    private ValueAnimator barAnimator;
    private ObjectAnimator progressAnimator, progressAnimator2;

    /**
     * Display density, set in the constructor after init, which does not use it; read by dip
     * during drawing.
     */
    float scale;

    public SciProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts dp to pixels with the display density plus 0.5, returned as an unrounded float; at
     * density 2, dip(3) is 6.5.
     */
    public float dip(final float dip) {
        return (dip * this.scale + 0.5f);
    }

    private void init() {
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressColor);
        progressPaint.setShadowLayer(10, 0, 0, Color.WHITE);
        progressAniPaint = new Paint();
        progressAniPaint.setStyle(Paint.Style.FILL);
        progressAniPaint.setColor(progressAniColor);
        progressBasePaint = new Paint();
        progressBasePaint.setStyle(Paint.Style.FILL);
        progressBasePaint.setColor(unfilledSectionColor);

        // The reflection target is setUnit: unit runs from 0 to 0.9 every 500 ms, and each frame
        // invalidates, which is what keeps onDraw running continuously.
        progressAnimator = ObjectAnimator.ofFloat(this, "unit", 0f, 0.9f);
        progressAnimator.setDuration(500);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        progressAnimator.start();

        // Drives setUnit2, which ignores the value, and has no update listener, so it causes no
        // redraws by itself.
        progressAnimator2 = ObjectAnimator.ofFloat(this, "unit2", 0f, 100f);
        progressAnimator2.setDuration(1000);
        progressAnimator2.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator2.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both animators were already started in init, so this only restarts them after
        // onDetachedFromWindow cancelled them.
        if (!progressAnimator.isStarted())
            progressAnimator.start();
        if (!progressAnimator2.isStarted())
            progressAnimator2.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        progressAnimator.cancel();
        progressAnimator2.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the View's own state under "superState" so that onRestoreInstanceState can unwrap
        // it before passing it to super.
        final Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        bundle.putParcelable("superState", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restoring uses the animated setProgress, so the bar glides from its current value to the
        // saved one over 700 ms; state that is not a Bundle goes to super unchanged.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle)state;
            // restore our progress
            setProgress(bundle.getInt("progress"));
            // hand the super state on
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int y = getHeight() / 2;
        // Integer arithmetic: width 300, progress 40 and max 100 give 12000 / 100 = 120 pixels of
        // fill.
        int progressX = getWidth() * progress / max;
        canvas.drawRect(0, y-dip(3), getWidth(), y+dip(3), progressBasePaint);
        progressPaint.setStrokeWidth(dip(2));
        progressPaint.setColor(progressColor);
        canvas.drawRect(0, y-dip(3), progressX, y+dip(3), progressPaint);
        progressPaint.setColor(progressAniColor);
        // The sweep segment starts at progressX * unit and is one tenth of progressX wide, so with
        // progressX 200 and unit 0.5 it covers 100 to 120; at unit 0.9 its right edge meets the
        // end of the fill.
        if (progress < max)
            canvas.drawRect(progressX * unit, y-dip(3), progressX * unit + progressX * 0.1f, y+dip(3), progressAniPaint);
    }

    public void setProgress(int progress) {
        setProgress(progress, true);
    }

    /**
     * The animated path captures oldProgress once and, on every frame, calls the non-animated path
     * with oldProgress + (progress - oldProgress) * fraction truncated to int; going from 20 to
     * 60, a fraction of 0.5 yields 40. The fraction is decelerated, so the bar moves fastest at
     * first.
     */
    public void setProgress(int progress, boolean animated) {
        final int oldProgress = this.progress;
        if (animated) {
            // Cancelling the previous bar animation stops two listeners from writing progress in
            // turn; the new one starts from whatever value the cancelled one last set.
            if (barAnimator != null)
                barAnimator.cancel();
            barAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            barAnimator.setDuration(700);
            barAnimator.setInterpolator(new DecelerateInterpolator());
            barAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float animPercentage = (Float)animation.getAnimatedValue();
                    SciProgress.this.setProgress((int)(oldProgress + (progress - oldProgress) * animPercentage), false);
                }
            });
            if (!barAnimator.isStarted())
                barAnimator.start();
        } else {
            this.progress = progress;
            // postInvalidate lets this path be called from a non-UI thread as well as from
            // animator frames.
            postInvalidate();
        }
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public void setUnfilledSectionColor(int color) {
        unfilledSectionColor = color;
        progressBasePaint.setColor(color);
    }

    /**
     * Only stored here; onDraw applies it to progressPaint on every draw.
     */
    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setUnit(float unit) {
        this.unit = unit;
    }

    // target of the "unit2" animator; the value is not used
    public void setUnit2(float unit2) {
    }
}
