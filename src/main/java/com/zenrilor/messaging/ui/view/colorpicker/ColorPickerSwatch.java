package com.zenrilor.messaging.ui.view.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * One colour of a ColorPickerDialog: a round swatch of its colour, darker while pressed, with a
 * check mark when it is the selected colour. A tap reports the colour to the listener.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    private static final float CHECK_STROKE_DP = 3f;
    // Share of the colour darkened away while the swatch is pressed.
    private static final float PRESSED_DARKEN = 0.2f;

    private final int mColor;
    private final boolean mChecked;
    private final OnColorSelectedListener mListener;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCheckPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCheckPath = new Path();

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mChecked = checked;
        mListener = listener;

        mFillPaint.setStyle(Paint.Style.FILL);
        mCheckPaint.setStyle(Paint.Style.STROKE);
        mCheckPaint.setStrokeCap(Paint.Cap.ROUND);
        mCheckPaint.setStrokeJoin(Paint.Join.ROUND);
        mCheckPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CHECK_STROKE_DP, context.getResources().getDisplayMetrics()));
        // The mark is white on dark colours and black on light ones, so it shows on either.
        mCheckPaint.setColor(ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);

        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onColorSelected(mColor);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The pressed shade is drawn in onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        mFillPaint.setColor(isPressed()
                ? ColorUtils.blendARGB(mColor, Color.BLACK, PRESSED_DARKEN)
                : mColor);
        canvas.drawCircle(cx, cy, radius, mFillPaint);

        if (mChecked) {
            float size = radius * 2f;
            float left = cx - radius;
            float top = cy - radius;
            mCheckPath.reset();
            mCheckPath.moveTo(left + size * 0.28f, top + size * 0.52f);
            mCheckPath.lineTo(left + size * 0.43f, top + size * 0.66f);
            mCheckPath.lineTo(left + size * 0.72f, top + size * 0.36f);
            canvas.drawPath(mCheckPath, mCheckPaint);
        }
    }

    /**
     * Told the colour of the tapped swatch.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
