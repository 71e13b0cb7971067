/*
 * Image view that tints every drawable set on it with the theme colour using SRC_ATOP, and
 * re-applies the tint through a THEME callback registered in init.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;

import static com.zenrilor.messaging.enums.CAPreference.THEME;

public class MAImageView extends AppCompatImageView {
    /**
     * The last drawable given, kept mutated so the THEME callback can tint it again.
     */
    private Drawable mDrawable;

    public MAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        LiveViewManager.registerView(THEME, this,
                preference -> setImageDrawable(mDrawable));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing first makes the view refresh even when the THEME callback passes back the same
        // drawable; a null drawable leaves the view empty.
        super.setImageDrawable(null);
        mDrawable = drawable;
        if(mDrawable != null) {
            // mutate keeps the colour filter off other users of the same drawable state.
            mDrawable = mDrawable.mutate();
            mDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            super.setImageDrawable(mDrawable);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
