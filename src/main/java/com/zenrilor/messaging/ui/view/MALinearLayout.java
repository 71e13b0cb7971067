/*
 * LinearLayout whose background is colour-multiplied by a tint from XML or from setBackgroundTint.
 * Both background setters apply the filter, and re-setting the current background applies it again
 * after the tint changes.
 */
package com.zenrilor.messaging.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenrilor.R;

public class MALinearLayout extends LinearLayout{

    /**
     * -1 is 0xFFFFFFFF, opaque white, which under MULTIPLY leaves the background unchanged.
     */
    private int mBackgroundTint = -1;

    public MALinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        if(attrs != null) {
            TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.MALinearLayout);
            int index = styled.length();
            for(int i = 0; i< index; i++){
                int attribute = styled.getIndex(i);
                // Index 0 of the MALinearLayout styleable holds the tint.
                if(attribute == 0){
                    mBackgroundTint = styled.getInt(i, -1);
                }

            }
            // The XML background was set by the super constructor before the tint was read, so it
            // is set again here to get the filter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(getBackground());
            } else {
                setBackground(getBackground());
            }

            styled.recycle();
        }
    }

    public void setBackgroundTint(int color){
        // An unchanged colour skips the redundant re-set.
        if(mBackgroundTint != color) {
            mBackgroundTint = color;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(getBackground());
            } else {
                setBackground(getBackground());
            }
        }
    }

    @TargetApi(16)
    @Override
    public void setBackground(Drawable drawable) {
        if (drawable != null) {
            // mutate keeps the filter off other views sharing this drawable's state.
            drawable.mutate().setColorFilter(mBackgroundTint, PorterDuff.Mode.MULTIPLY);
        }
        super.setBackground(drawable);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(mBackgroundTint, PorterDuff.Mode.MULTIPLY);
        }
        super.setBackgroundDrawable(drawable);
    }
}
