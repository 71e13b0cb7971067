package com.zenrilor.messaging.ui.contacts_list;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * Hosts ContactListFragment in content_frame to pick the recipients of a new message. The
 * "addresses" extra (a String array) preselects recipients, as when a conversation's recipient
 * screen adds a contact to its current ones.
 */
public class ContactListActivity extends CACompatActivity {

    /**
     * The request code of Permissions.requestLoginPermission, which the fragment's snackbar uses.
     */
    private static final int LOGIN_PERMISSIONS_REQUEST_CODE = 1141;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setTitle(R.string.title_contact_list);
        setTitleCentered();
        showBackButton(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(ContactListFragment.TAG) == null) {
            String[] addresses = getIntent().getStringArrayExtra("addresses");
            ContactListFragment fragment = ContactListFragment.newInstance(this,
                    ContactListFragment.CREATE_MESSAGE, addresses);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, ContactListFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment loads the contacts only when it may read them, so a grant rebuilds it.
        if (requestCode == LOGIN_PERMISSIONS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }
}
