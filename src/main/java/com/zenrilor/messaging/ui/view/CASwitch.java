package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;

/**
 * The app's switch: thumb and track in the theme colour when on and in the secondary text colour
 * when off, following live theme and background changes through LiveViewManager.
 */
public class CASwitch extends SwitchCompat {

    public CASwitch(Context context) {
        super(context);
        init();
    }

    public CASwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Preferences are not available in the layout editor preview.
        if (isInEditMode()) {
            return;
        }
        applyColors();
        LiveViewManager.registerView(CAPreference.THEME, this, key -> post(this::applyColors));
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> post(this::applyColors));
    }

    /**
     * The track uses the thumb's colours at half their alpha.
     */
    private void applyColors() {
        int on = ThemeManager.getColor();
        int off = ThemeManager.getTextOnBackgroundSecondary();
        int[][] states = {{android.R.attr.state_checked}, {}};
        setThumbTintList(new ColorStateList(states, new int[]{on, off}));
        setTrackTintList(new ColorStateList(states, new int[]{
                ThemeManager.adjustAlpha(on, 0.5f), ThemeManager.adjustAlpha(off, 0.5f)}));
    }
}
