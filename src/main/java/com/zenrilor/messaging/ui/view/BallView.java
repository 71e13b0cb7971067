package com.zenrilor.messaging.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.graphics.ColorUtils;

import com.zenrilor.ThemeManager;

/**
 * The Mei ball: a round head drawn in its version colour that breathes once started, with an
 * optional unread count in its centre. While a personality or Mei message request runs, two arcs
 * ("lines") circle it, line 1 clockwise and line 2 the other way round.
 */
public class BallView extends View {

    /**
     * Size used when the layout leaves the size to the view (wrap_content).
     */
    private static final int DEFAULT_SIZE_DP = 40;
    private static final long PULSE_DURATION_MS = 1400;
    private static final long LINE_1_TURN_MS = 1100;
    private static final long LINE_2_TURN_MS = 1600;
    /**
     * The ball's radius as a share of half the view's shorter side; the rest is room for the glow
     * and the two lines.
     */
    private static final float BALL_SHARE = 0.6f;

    private final Paint mBallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();

    private boolean mShowUnreadText;
    private String mUnreadCountText = "";

    /**
     * Breathing phase from 0 to 1 and back; 0.5 while the ball is not started.
     */
    private float mPulse = 0.5f;
    private float mLine1Angle;
    private float mLine2Angle;

    private boolean mStarted;
    private boolean mLine1Running;
    private boolean mLine2Running;

    private ValueAnimator mPulseAnimator;
    private ValueAnimator mLine1Animator;
    private ValueAnimator mLine2Animator;

    public BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        // Without a version colour the ball takes the theme colour; white is set explicitly where
        // it sits on a coloured bar.
        applyColor(ThemeManager.getColor());
    }

    /**
     * Takes a colour name or "#RRGGBB" / "#AARRGGBB" string, for example "white".
     */
    public void setVersionColor(String color) {
        applyColor(Color.parseColor(color));
        invalidate();
    }

    private void applyColor(int color) {
        mBallPaint.setColor(color);
        mGlowPaint.setColor(color);
        mLinePaint.setColor(color);
        // The count is drawn on the ball, so it takes whichever of dark or white reads on it.
        mTextPaint.setColor(ColorUtils.calculateLuminance(color) > 0.5 ? 0xDE000000 : Color.WHITE);
    }

    /**
     * Starts the breathing animation; calling it again while it runs changes nothing.
     */
    public void start() {
        mStarted = true;
        if (mPulseAnimator == null) {
            mPulseAnimator = ValueAnimator.ofFloat(0f, 1f);
            mPulseAnimator.setDuration(PULSE_DURATION_MS);
            mPulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mPulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mPulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mPulseAnimator.addUpdateListener(animation -> {
                mPulse = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        if (!mPulseAnimator.isStarted()) {
            mPulseAnimator.start();
        }
    }

    public void setShowUnreadText(boolean show) {
        mShowUnreadText = show;
        invalidate();
    }

    /**
     * The text drawn in the ball's centre while setShowUnreadText(true) is in force, for example
     * "2" or "…". Null is drawn as nothing.
     */
    public void setUnreadCountText(String text) {
        mUnreadCountText = text == null ? "" : text;
        invalidate();
    }

    public void startLine1Animation() {
        mLine1Running = true;
        if (mLine1Animator == null) {
            mLine1Animator = createTurnAnimator(LINE_1_TURN_MS, 0f, 360f);
            mLine1Animator.addUpdateListener(animation -> {
                mLine1Angle = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        if (!mLine1Animator.isStarted()) {
            mLine1Animator.start();
        }
    }

    public void startLine2Animation() {
        mLine2Running = true;
        if (mLine2Animator == null) {
            mLine2Animator = createTurnAnimator(LINE_2_TURN_MS, 360f, 0f);
            mLine2Animator.addUpdateListener(animation -> {
                mLine2Angle = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        if (!mLine2Animator.isStarted()) {
            mLine2Animator.start();
        }
    }

    /**
     * Ends the request animation. Line 2 only ever turns alongside line 1 and no caller stops it
     * on its own, so both lines stop here.
     */
    public void stopLine1Animation() {
        mLine1Running = false;
        mLine2Running = false;
        if (mLine1Animator != null) {
            mLine1Animator.cancel();
        }
        if (mLine2Animator != null) {
            mLine2Animator.cancel();
        }
        invalidate();
    }

    private static ValueAnimator createTurnAnimator(long duration, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                getResources().getDisplayMetrics()));
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float half = Math.min(width, height) / 2f;
        float baseRadius = half * BALL_SHARE;

        // Glow: grows and fades with the breath, from just outside the ball to 1.4 times it.
        float glowRadius = baseRadius * (1.05f + 0.35f * mPulse);
        mGlowPaint.setAlpha(Math.round(90 * (1f - mPulse)));
        canvas.drawCircle(cx, cy, glowRadius, mGlowPaint);

        // The ball itself swells by up to 8% at the top of the breath.
        float ballRadius = baseRadius * (0.92f + 0.08f * mPulse);
        canvas.drawCircle(cx, cy, ballRadius, mBallPaint);

        if (mLine1Running || mLine2Running) {
            mLinePaint.setStrokeWidth(baseRadius * 0.12f);
            if (mLine1Running) {
                drawLine(canvas, cx, cy, baseRadius * 1.3f, mLine1Angle);
            }
            if (mLine2Running) {
                drawLine(canvas, cx, cy, baseRadius * 1.5f, mLine2Angle);
            }
        }

        if (mShowUnreadText && !mUnreadCountText.isEmpty()) {
            // Up to two characters fill most of the ball; longer text is drawn smaller.
            mTextPaint.setTextSize(ballRadius * (mUnreadCountText.length() <= 2 ? 1.0f : 0.7f));
            float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mUnreadCountText, cx, baseline, mTextPaint);
        }
    }

    /**
     * One quarter-circle arc around the ball, starting at the given angle.
     */
    private void drawLine(Canvas canvas, float cx, float cy, float radius, float startAngle) {
        mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mArcBounds, startAngle, 90f, false, mLinePaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Animations stopped by a detach pick up again when the view comes back.
        if (mStarted) {
            start();
        }
        if (mLine1Running) {
            startLine1Animation();
        }
        if (mLine2Running) {
            startLine2Animation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animators are paused, not forgotten: the flags stay so a re-attach restarts them.
        if (mPulseAnimator != null) {
            mPulseAnimator.cancel();
        }
        if (mLine1Animator != null) {
            mLine1Animator.cancel();
        }
        if (mLine2Animator != null) {
            mLine2Animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
