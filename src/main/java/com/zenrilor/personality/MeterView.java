/*
 * Custom view that draws a 240-degree gauge starting at 150 degrees. It draws a full unfilled
 * track, a themed arc filled to progress percent, a large number with a percent sign, and a title
 * line. It can also draw a knob at an edited value, labelled with the you_think string. Sizes come
 * from the smaller side of the view and are fixed at the first layout. setProgress(int) animates
 * the fill from 0 over 700 ms. When that ends, an endlessly repeating 500 ms animator drives
 * progressAniUnit through setProgressAniUnit, sweeping a short highlight along the filled arc and
 * redrawing on each frame. Attaching and detaching restart and stop these animators.
 */
package com.zenrilor.personality;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;

public class MeterView extends View {

    private int progressAniColor = 0xFF999999;
    private int unfilledSectionColor = Color.GRAY;

    /**
     * Zero until the first layout sets it to a tenth of the smaller side.
     */
    float middleTextSize = 0;

    boolean isEditing = true;

    /**
     * Set by setEditedValue. It is copied into showEditedValuesFromAnimation only when a fill
     * animation ends, so the knob appears after the bar has filled.
     */
    boolean showEditedValues = false;

    boolean showEditedValuesFromAnimation = false;

    /**
     * Expected in 0–100. The drawing uses integer arithmetic, so 240 * progress / 100 truncates;
     * progress 33 gives 7920 / 100 = 79 degrees.
     */
    private int progress = 0;

    /**
     * Fraction 0..1 along the filled arc where the highlight segment starts, driven by
     * aniUnitAnimator.
     */
    private float progressAniUnit = 0;

    /**
     * Zero until the first onLayout, which uses width == 0 to mean not measured yet.
     */
    int height;
    int width;
    float scale;

    float paintProgressStrokeWidth;
    float percentageTextSize;
    float percentTextSize;
    float traitTextSize;
    float size = 0;

    /**
     * Knob radius. It starts at dip(8) and becomes 5% of the smaller side at first layout.
     */
    private float traitEndCircleRadioSize;
    float traitEndCircleTextSize;
    float traitEndCircleLabelTextSize;
    String text = "No Title";

    /**
     * Knob position as a fraction of the arc: 0 maps to 150 degrees and 1 to 390 degrees. The
     * knob's text shows (int)(value * 100) followed by a percent sign.
     */
    private double editedValueUnit = 0;

    /**
     * The typeface of the percentage and trait texts
     */
    private Typeface typeface;

    private final Paint paintProgress;
    private final Paint paintProgressAni;
    private final Paint paintProgressUnfilled;
    private final Paint paintPercentageText;
    private final Paint paintMiddleText;
    private final Paint paintPercentText;
    private final Paint paintTraitText;
    private final Paint traitEndCircleTextPaint;
    private final Paint traitEndCircleTextPaintLabel;
    private final Paint traitEndCirclePaint;
    private RectF rectProgress;
    private RectF rectMiddleText;
    private final Rect bounds;
    /**
     * Drives the fill. It is replaced on each animated setProgress.
     */
    private ValueAnimator barAnimator;
    /**
     * Repeating highlight animator. Each fill-animation end creates a new one.
     */
    private ObjectAnimator aniUnitAnimator;

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Screen density for dip. The dip-based sizes below are only defaults until onLayout
        // replaces them.
        scale = context.getResources().getDisplayMetrics().density;
        paintProgressStrokeWidth = dip(10);
        percentageTextSize = dip(120);
        percentTextSize = dip(30);
        traitTextSize = dip(30);
        traitEndCircleRadioSize = dip(8);
        traitEndCircleTextSize = dip(10);
        traitEndCircleLabelTextSize = dip(10);

        typeface = Typeface.DEFAULT;

        traitEndCirclePaint = new Paint();
        traitEndCirclePaint.setAntiAlias(true);
        traitEndCirclePaint.setStyle(Paint.Style.FILL);
        traitEndCirclePaint.setColor(ThemeManager.getColor());

        traitEndCircleTextPaint = new Paint();
        traitEndCircleTextPaint.setAntiAlias(true);
        traitEndCircleTextPaint.setStyle(Paint.Style.FILL);
        traitEndCircleTextPaint.setTextAlign(Paint.Align.CENTER);
        traitEndCircleTextPaint.setTextSize(traitEndCircleTextSize);
        traitEndCircleTextPaint.setColor(ThemeManager.getTextOnColorPrimary());

        traitEndCircleTextPaintLabel = new Paint();
        traitEndCircleTextPaintLabel.setAntiAlias(true);
        traitEndCircleTextPaintLabel.setStyle(Paint.Style.FILL);
        traitEndCircleTextPaintLabel.setTextAlign(Paint.Align.CENTER);
        traitEndCircleTextPaintLabel.setTextSize(traitEndCircleLabelTextSize);
        traitEndCircleTextPaintLabel.setColor(ThemeManager.getTextOnBackgroundPrimary());

        bounds = new Rect();

        paintProgress = new Paint();
        paintProgress.setAntiAlias(true);
        paintProgress.setStyle(Paint.Style.STROKE);
        paintProgress.setStrokeCap(Paint.Cap.ROUND);
        paintProgress.setShadowLayer(10.0f, 0.0f, 0.0f, ThemeManager.getColor());
        paintProgress.setStrokeWidth(paintProgressStrokeWidth);
        paintProgress.setColor(ThemeManager.getColor());

        paintProgressAni = new Paint();
        paintProgressAni.setAntiAlias(true);
        paintProgressAni.setStyle(Paint.Style.STROKE);
        paintProgressAni.setStrokeCap(Paint.Cap.ROUND);
        paintProgressAni.setStrokeWidth(paintProgressStrokeWidth);
        // The highlight segment uses the fixed progressAniColor rather than the theme color.
        paintProgressAni.setColor(progressAniColor);

        paintProgressUnfilled = new Paint();
        paintProgressUnfilled.setAntiAlias(true);
        paintProgressUnfilled.setStyle(Paint.Style.STROKE);
        paintProgressUnfilled.setStrokeCap(Paint.Cap.ROUND);
        paintProgressUnfilled.setStrokeWidth(paintProgressStrokeWidth);
        paintProgressUnfilled.setColor(unfilledSectionColor);

        paintPercentageText = new Paint();
        paintPercentageText.setAntiAlias(true);
        paintPercentageText.setStyle(Paint.Style.FILL);
        paintPercentageText.setTextSize(percentageTextSize);
        paintPercentageText.setTextAlign(Paint.Align.CENTER);
        paintPercentageText.setFakeBoldText(true);
        paintPercentageText.setShadowLayer(10.0f, 0.0f, 0.0f, ThemeManager.getColor());
        paintPercentageText.setColor(ThemeManager.getColor());
        paintPercentageText.setTypeface(typeface);

        paintMiddleText = new Paint();
        paintMiddleText.setAntiAlias(true);
        paintMiddleText.setStyle(Paint.Style.FILL);
        paintMiddleText.setTextSize(middleTextSize);
        paintMiddleText.setTextAlign(Paint.Align.CENTER);
        paintMiddleText.setFakeBoldText(true);
        paintMiddleText.setShadowLayer(10.0f, 0.0f, 0.0f, ThemeManager.getColor());
        paintMiddleText.setColor(ThemeManager.getColor());

        paintPercentText = new Paint();
        paintPercentText.setAntiAlias(true);
        paintPercentText.setStyle(Paint.Style.FILL);
        paintPercentText.setTextSize(percentTextSize);
        paintPercentText.setTextAlign(Paint.Align.CENTER);
        paintPercentText.setShadowLayer(10.0f, 0.0f, 0.0f, ThemeManager.getColor());
        paintPercentText.setColor(ThemeManager.getColor());
        paintPercentText.setTypeface(typeface);

        paintTraitText = new Paint();
        paintTraitText.setAntiAlias(true);
        paintTraitText.setStyle(Paint.Style.FILL);
        paintTraitText.setTextSize(traitTextSize);
        paintTraitText.setTextAlign(Paint.Align.CENTER);
        paintTraitText.setShadowLayer(10.0f, 0.0f, 0.0f, ThemeManager.getColor());
        paintTraitText.setColor(ThemeManager.getColor());

        rectProgress = new RectF();
        rectMiddleText = new RectF();
    }
    /**
     * Only the number, title and percent-sign paints take the new typeface; the knob and
     * middle-text paints keep theirs.
     */
    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
        paintPercentageText.setTypeface(typeface);
        paintTraitText.setTypeface(typeface);
        paintPercentText.setTypeface(typeface);
    }

    public int getProgress()
    {
        return progress;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes are computed once. Later layouts with a new size keep the first text and stroke
        // sizes. For example, 400x300 gives size 300: number text 120, title and percent sign 30,
        // stroke 9, knob radius and knob text 15.
        if (width == 0) {
            Log.d("meter", "onLayout: width set = " + getWidth());
            width = getWidth();
            height = getHeight();
            int centerX = width / 2;
            int centerY = height / 2;

            size = Math.min(width, height);

            traitTextSize = size * 0.1F;
            percentTextSize = size * 0.1F;
            percentageTextSize = size * 0.4F;  // Main text

            paintProgressStrokeWidth = size * 0.03F;  // Bar stroke width

            middleTextSize = size * 0.1F;
            rectMiddleText.set(size + 10, size + 20, size - 10, size - 20);

            traitEndCircleRadioSize = size * 0.05F;
            traitEndCircleTextSize = size * 0.05F;
            traitEndCircleTextPaint.setTextSize(traitEndCircleTextSize);
            traitEndCircleTextPaintLabel.setTextSize(traitEndCircleTextSize);
            paintProgress.setStrokeWidth(paintProgressStrokeWidth);
            paintProgressAni.setStrokeWidth(paintProgressStrokeWidth);
            paintProgressUnfilled.setStrokeWidth(paintProgressStrokeWidth);

            paintMiddleText.setTextSize(middleTextSize);
            paintPercentageText.setTextSize(percentageTextSize);
            paintPercentText.setTextSize(percentTextSize);
            paintTraitText.setTextSize(traitTextSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is recomputed on each frame from the first-layout width and height. The arc's
        // bounding box is inset by barWidth (5% of the diameter) so the stroke stays inside the
        // view. For example, diameter 300 gives radius 150, inset 15 and an arc radius of 135.
        float diameter = Math.min(width, height);
        float barWidth = diameter * 0.05F;
        float radius = diameter / 2;
        float centerX = width / 2;
        float centerY = height / 2;

        // sweep angle of the filled part of the 240 degree arc
        int endAngle = 240 * progress / 100;

        rectProgress.set(centerX - (radius - barWidth), centerY - (radius - barWidth),
                centerX + (radius - barWidth), centerY + (radius - barWidth));

        float xPos = (float) (centerX + (radius - barWidth) * Math.cos(Math.toRadians(endAngle + 150 )));
        float yPos = (float) (centerY + (radius - barWidth) * Math.sin(Math.toRadians(endAngle + 150 )));

        // Canvas angles run clockwise from 3 o'clock, so 150 to 390 degrees leaves the opening at
        // the bottom. Progress 50 sweeps 120 degrees and ends at 270, straight up.
        canvas.drawArc(rectProgress, 150, 240, false, paintProgressUnfilled);
        canvas.drawArc(rectProgress, 150, 240 * progress / 100, false, paintProgress);
        // The 10-degree highlight is drawn only while it starts more than 10 degrees before the
        // fill end. Progress 50 gives endAngle 120, so it is drawn while the unit is below 110/120
        // ≈ 0.92. At progress 4 or lower, endAngle - 10 is negative and the highlight never shows.
        if ((endAngle * progressAniUnit) < (endAngle - 10)) {
            canvas.drawArc(rectProgress, 150 + (240 * progress / 100 * progressAniUnit) , 10, false, paintProgressAni);
        }

        // The number's baseline sits 10% of the diameter below the center, and the percent sign
        // sits 28% of the diameter to its right.
        canvas.drawText("" + progress, centerX, centerY + diameter * 0.1F, paintPercentageText);
        canvas.drawText("%", centerX + diameter * 0.28F, centerY, paintPercentText);

        // if too many characters then reduce the text accordingly
        if (text.length() > 12) paintTraitText.setTextSize(diameter * 0.08F);
        else paintTraitText.setTextSize(traitTextSize);
        canvas.drawText(text, centerX, centerY + diameter * 0.25F, paintTraitText);

        // draw the knob at an angle
        if (showEditedValuesFromAnimation)
        {
            // Edited value 0.5 gives 150 + 120 = 270 degrees, so the knob sits at the top of the
            // track.
            double editedValueRadians = Math.toRadians(editedValueUnit * 240 + 150);
            double xPos2 = (radius - barWidth) * Math.cos(editedValueRadians);
            double yPos2 = (radius - barWidth) * Math.sin(editedValueRadians);

            float xEdit = (float) (centerX + xPos2);
            float yEdit = (float) (centerY + yPos2);

            // The label sits on an inner circle of 0.8 × radius − barWidth, along the same
            // direction as the knob.
            double labelXPos = (radius * 0.8 - barWidth) * Math.cos(editedValueRadians);
            double labelYPos = (radius * 0.8 - barWidth) * Math.sin(editedValueRadians);

            float xEditLabel = (float) (centerX + labelXPos);
            float yEditLabel = (float) (centerY + labelYPos);

            // draw the knob at the edited value
            canvas.drawCircle(xEdit, yEdit, traitEndCircleRadioSize, traitEndCirclePaint);

            //draw the label
            traitEndCircleTextPaintLabel.getTextBounds(getContext().getString(R.string.you_think), 0,
                    getContext().getString(R.string.you_think).length(), bounds);
            // This local shadows the width field only inside this block.
            int width = bounds.width();

            // Shifts the label along the knob's direction by (knob radius − half the text width).
            // Text wider than twice the radius makes this negative, pulling the label toward the
            // center.
            float xNewPos = (float) ((traitEndCircleRadioSize - width / 2) * Math.cos(editedValueRadians));
            float yNewPos = (float) ((traitEndCircleRadioSize - width / 2) * Math.sin(editedValueRadians));
            String percentage = ((int)(editedValueUnit * 100)) + "%";
            // Lowering the baseline by a third of the knob radius roughly centers the knob's text
            // inside the circle.
            canvas.drawText(percentage, xEdit, yEdit + traitEndCircleRadioSize/3, traitEndCircleTextPaint);
            canvas.drawText(getContext().getString(R.string.you_think), xEditLabel + xNewPos, yEditLabel + yNewPos, traitEndCircleTextPaintLabel);
        }
    }

    /**
     * Only stores the value and does not redraw. The knob appears when the next fill animation
     * ends. Callers should pass 0..1.
     */
    public void setEditedValue(double value)
    {
        showEditedValues = true;
        editedValueUnit = value;
    }

    public void setProgress(int progress)
    {
        // Animates by default.
        setProgress(progress,true);
    }

    public void setProgress(final int progress, boolean animate) {

        if (animate) {
            if (barAnimator != null) {
                // Listeners are removed before cancel because cancel also calls onAnimationEnd.
                // Otherwise that call would start a highlight animator and reveal the knob for an
                // interrupted fill.
                barAnimator.removeAllListeners();
                barAnimator.cancel();
            }
            barAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            barAnimator.setDuration(700L);
            barAnimator.setInterpolator(new DecelerateInterpolator());
            final int finalDurationTime = progress;
            barAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Always 0, so every animated call refills from zero rather than from the current
                // progress. For example, a target of 80 with an animated value of 0.5 shows (int)
                // 40.0 = 40.
                float startValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float newValue = (Float) valueAnimator.getAnimatedValue();
                    int updateValue = (int) (startValue + (finalDurationTime - startValue) * newValue);
                    // Goes through the non-animated branch, which stores the value and requests a
                    // redraw.
                    setProgress(updateValue, false);
                }
            });
            barAnimator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Cancels the previous highlight so only one runs at a time.
                    if (aniUnitAnimator != null) aniUnitAnimator.cancel();
                    // ObjectAnimator finds setProgressAniUnit from this property name, so renaming
                    // that setter stops the highlight.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(MeterView.this, "progressAniUnit", 0, 1);
                    anim.setDuration(500);
                    anim.setRepeatCount(ObjectAnimator.INFINITE);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {

                            // A redraw is requested here on every frame because setProgressAniUnit
                            // does not redraw by itself.
                            invalidate();
                        }
                    });
                    aniUnitAnimator = anim;
                    anim.start();

                    if (showEditedValues)
                        showEditedValuesFromAnimation = true;

                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            if (!barAnimator.isStarted()) {
                barAnimator.start();
            }
        } else {
            this.progress = progress;
            // postInvalidate lets the non-animated path be called from any thread.
            postInvalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts a highlight that was cancelled on detach. It stays null until some fill
        // animation has ended.
        if (aniUnitAnimator != null && !aniUnitAnimator.isStarted()) aniUnitAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // end() jumps to the final value and fires onAnimationEnd, which starts a new highlight
        // animator. The cancel on the next line stops that animator, so this order matters.
        if (barAnimator != null && barAnimator.isStarted()) barAnimator.end();
        if (aniUnitAnimator != null) aniUnitAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public void setLine2Arc(int value)
    {
    }

    private void setBallScale(float scale) {
        invalidate();
    }

    private float dip(float value) {
        // Adds half a pixel without truncating; density 2.0 gives dip(10) = 20.5.
        return value * scale + 0.5f;
    }

    /**
     * Does not redraw. The animator's update listener calls invalidate.
     */
    public void setProgressAniUnit(float value)
    {
        // set by the ObjectAnimator through the "progressAniUnit" property
        progressAniUnit = value;
    }

    /**
     * Does not redraw; the new title appears on the next draw. Titles longer than 12 characters
     * are drawn at 8% of the diameter instead of traitTextSize.
     */
    public void setText(String value)
    {
        text = value;
    }

}
