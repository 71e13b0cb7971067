package com.zenrilor.messaging.ui.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * Hosts the settings screens. SettingsFragment is a framework preference fragment, so it lives in
 * the framework fragment manager: the first screen is the one of the "category" extra (an XML
 * resource; the root settings without it), with the row of the highlight extra pointed out, and
 * each sub-screen opened from it replaces it in content_frame on the back stack. Results and
 * permission answers that come back to this activity are passed on to the shown screen.
 */
public class SettingsActivity extends CACompatActivity {

    private static final String FRAGMENT_TAG = "settings_fragment_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setTitle(R.string.title_settings);
        setTitleCentered();
        showBackButton(true);

        // After recreation the framework fragment manager has restored the screens already.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int category = intent.getIntExtra("category", R.xml.settings);
            // -1, the fragment's "none", when no row is to be pointed out.
            SettingsFragment fragment = SettingsFragment.newInstance(category,
                    intent.getIntExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, -1));
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Nullable
    private Fragment getShownScreen() {
        return getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // A sub-screen goes back to its parent list; the first screen closes the activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            setTitle(R.string.title_settings);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started through this activity (the SMS role, location settings, the
        // background image) are answered here; the screen that started them handles them.
        Fragment shown = getShownScreen();
        if (shown != null) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment shown = getShownScreen();
        if (shown != null) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
