package com.zenrilor.messaging.ui.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text on a rounded rectangle of one colour, the text inset by the padding on
 * the left and right. Suited to short one-line labels: the spanned text is never wrapped.
 */
public class BackgroundRoundedColorSpan extends ReplacementSpan {
    private final int mBackgroundColor;
    private final float mPadding;
    private final float mRadius;
    private final RectF mRect = new RectF();

    /**
     * @param padding space left and right of the text, in pixels
     * @param radius  corner radius, in pixels
     */
    public BackgroundRoundedColorSpan(int backgroundColor, float padding, float radius) {
        mBackgroundColor = backgroundColor;
        mPadding = padding;
        mRadius = radius;
    }

    public BackgroundRoundedColorSpan(int backgroundColor, int padding, int radius) {
        this(backgroundColor, (float) padding, (float) radius);
    }

    /**
     * Text width plus the padding on both sides, rounded up.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return (int) Math.ceil(paint.measureText(text, start, end) + 2 * mPadding);
    }

    /**
     * The rectangle spans the line from top to bottom; the text is drawn over it in the paint's
     * own colour.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        float width = paint.measureText(text, start, end) + 2 * mPadding;
        mRect.set(x, top, x + width, bottom);
        int textColor = paint.getColor();
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(mRect, mRadius, mRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + mPadding, y, paint);
    }
}
