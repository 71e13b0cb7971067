package com.zenrilor.messaging.ui.search;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * Hosts SearchFragment, which searches messages and contacts, in content_frame.
 */
public class SearchActivity extends CACompatActivity {

    private static final String FRAGMENT_TAG = "search_fragment";

    /**
     * The request code of Permissions.requestLoginPermission, which the fragment's snackbar uses.
     */
    private static final int LOGIN_PERMISSIONS_REQUEST_CODE = 1141;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setTitle(R.string.title_search);
        setTitleCentered();
        showBackButton(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has restored the fragment already.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, new SearchFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment reads what it may access when it is built, so a grant rebuilds the screen.
        if (requestCode == LOGIN_PERMISSIONS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }
}
