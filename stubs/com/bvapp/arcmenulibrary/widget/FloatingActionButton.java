package com.bvapp.arcmenulibrary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageButton;

import com.bvapp.arcmenulibrary.util.Util;

/**
 * Stand-in for the com.bvapp arc menu library (not served by the registries here): a round image
 * button of a set diameter. Its background is an oval in one colour and the icon sits in the
 * middle half of it.
 */
public class FloatingActionButton extends ImageButton {

    private static final int DEFAULT_SIZE_DP = 56;

    private GradientDrawable oval;
    private int size;

    public FloatingActionButton(Context context) {
        super(context);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int accent = a.getColor(0, 0xFF808080);
        a.recycle();
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(accent);
        setSize(Util.dpToPx(DEFAULT_SIZE_DP));
    }

    /** Sets the button's diameter in pixels; the icon gets the middle half of it. */
    public void setSize(int size) {
        this.size = size;
        int padding = size / 4;
        setPadding(padding, padding, padding, padding);
        requestLayout();
    }

    public void setIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    /** Colours the round background rather than filling the button's whole rectangle. */
    @Override
    public void setBackgroundColor(int color) {
        if (oval == null) {
            oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
        }
        oval.setColor(color);
        setBackground(oval);
    }

    /** The button's full height in pixels, which is its diameter. */
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
