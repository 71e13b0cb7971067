// Stand-in for the robertlevonyan Chip library (not served here): a rounded text chip with an optional close button.
package com.robertlevonyan.views.chip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A single-line text on a pill-shaped background with an outline. A closable chip draws an "x"
 * at its end; a tap there goes to the OnCloseClickListener, a tap elsewhere to the
 * OnChipClickListener (and any OnClickListener).
 */
public class Chip extends TextView {

    private final GradientDrawable mBackground = new GradientDrawable();
    private final Paint mClosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mStrokeWidth;
    private int mStrokeColor = Color.TRANSPARENT;
    private int mPadding;
    private int mCloseSize;
    private boolean mClosable;
    private boolean mClosePressed;
    private OnChipClickListener mOnChipClickListener;
    private OnCloseClickListener mOnCloseClickListener;

    public Chip(Context context) {
        super(context);
        init();
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mStrokeWidth = Math.round(density);
        mPadding = Math.round(12 * density);
        mCloseSize = Math.round(16 * density);
        setSingleLine(true);
        setGravity(Gravity.CENTER_VERTICAL);
        mBackground.setShape(GradientDrawable.RECTANGLE);
        mBackground.setColor(Color.rgb(224, 224, 224));
        mBackground.setStroke(mStrokeWidth, mStrokeColor);
        setBackground(mBackground);
        mClosePaint.setStyle(Paint.Style.STROKE);
        mClosePaint.setStrokeCap(Paint.Cap.ROUND);
        mClosePaint.setStrokeWidth(2 * density);
        updatePadding();
    }

    private void updatePadding() {
        int end = mClosable ? mPadding / 2 + mCloseSize + mPadding / 2 : mPadding;
        setPaddingRelative(mPadding, getPaddingTop(), end, getPaddingBottom());
    }

    public void setChipText(String text) {
        setText(text);
    }

    /**
     * Shows or hides the close button.
     */
    public void setClosable(boolean closable) {
        mClosable = closable;
        updatePadding();
        invalidate();
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        mOnChipClickListener = listener;
        setClickable(true);
    }

    public void setOnCloseClickListener(OnCloseClickListener listener) {
        mOnCloseClickListener = listener;
    }

    public void changeBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mBackground.setStroke(mStrokeWidth, color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the height rounds the ends into a pill.
        mBackground.setCornerRadius(h / 2f);
    }

    /**
     * Whether a touch at x falls on the close button, which sits at the text's end.
     */
    private boolean isInCloseArea(float x) {
        int area = mPadding / 2 + mCloseSize + mPadding / 2;
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? x <= area : x >= getWidth() - area;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mClosable && isEnabled()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mClosePressed = isInCloseArea(event.getX());
            }
            if (mClosePressed) {
                if (action == MotionEvent.ACTION_UP) {
                    mClosePressed = false;
                    if (isInCloseArea(event.getX()) && mOnCloseClickListener != null) {
                        mOnCloseClickListener.onCloseClick(this);
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    mClosePressed = false;
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mOnChipClickListener != null) {
            mOnChipClickListener.onChipClick(this);
            return true;
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mClosable) {
            return;
        }
        float half = mCloseSize / 2f;
        float cx = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? mPadding / 2f + half : getWidth() - mPadding / 2f - half;
        float cy = getHeight() / 2f;
        float arm = half * 0.6f;
        mClosePaint.setColor(getCurrentTextColor());
        mClosePaint.setAlpha(isEnabled() ? 255 : 97);
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, mClosePaint);
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, mClosePaint);
    }
}
