/*
 * A ConstraintLayout that multiplies its background drawable by a tint color taken from XML or
 * from setBackgroundTint, reapplying the tint whenever the tint or the background changes.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilor.R;

public class MAConstraintLayout extends ConstraintLayout {

    /**
     * White is the neutral value for MULTIPLY, so an untinted background keeps its own colors.
     */
    private int mBackgroundTint = Color.WHITE;

    public MAConstraintLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MAConstraintLayout);
            for (int i = 0; i < a.length(); i++) {
                // Only the styleable's first attribute is read, and it is read as an int color.
                if (a.getIndex(i) == 0) {
                    mBackgroundTint = a.getInt(i, Color.WHITE);
                }
            }

            // Passing the current background back through the override applies the tint read
            // above.
            setBackground(getBackground()); //forces color change

            a.recycle();
        }
    }

    public void setBackgroundTint(final int color) {
        // An unchanged color returns early, so the drawable is not filtered again.
        if (mBackgroundTint != color) {
            mBackgroundTint = color;
            setBackground(getBackground());
        }
    }

    @Override
    public void setBackground(final Drawable background) {
        if (background != null) {
            // mutate keeps the filter from reaching other views that share this drawable's state.
            // MULTIPLY scales each channel, e.g. red 0xFF with tint red 0x80 gives 0x80.
            background.mutate().setColorFilter(mBackgroundTint, PorterDuff.Mode.MULTIPLY);
        }
        super.setBackground(background);
    }
}
