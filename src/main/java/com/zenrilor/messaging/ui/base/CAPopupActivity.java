/*
 * Base for popup activities shown as a themed dialog. onCreate removes the title bar, lets a touch
 * outside the window close the activity, turns off background dimming, inflates the subclass
 * layout and tints its popup container with the theme background. A subclass supplies the layout
 * through getLayoutResource, and that layout must contain a view with id popup.
 */
package com.zenrilor.messaging.ui.base;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.popupreply.SwipeBackActivity;
import com.zenrilor.messaging.ui.view.MALinearLayout;

public abstract class CAPopupActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        PreferenceManager.getDefaultSharedPreferences(this);
        getResources();

        setFinishOnTouchOutside(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(getLayoutResource());

        // If the layout has no popup view, findViewById returns null and the next line throws.
        MALinearLayout container = findViewById(R.id.popup);
        container.setBackgroundTint(ThemeManager.getBackgroundColor());

        View view = findViewById(R.id.title);
        // The instanceof test is false for null as well, so layouts without a title view pass
        // through.
        if (view instanceof AppCompatTextView) {
            view.setVisibility(View.GONE);
        }
    }

    protected abstract int getLayoutResource();

    @Override
    protected int getThemeRes() {
        // DARK and BLACK get their own dialog styles, and any other theme falls back to the light
        // dialog style.
        switch (ThemeManager.getTheme()) {
            case DARK: return R.style.AppThemeDarkDialog;
            case BLACK: return R.style.AppThemeDarkAmoledDialog;
            default: return R.style.AppThemeLightDialog;
        }
    }
}
