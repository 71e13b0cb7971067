/*
 * Hosts the account-deletion screen and turns a reported success into local cleanup. The result
 * starts as RESULT_CANCELED and becomes RESULT_OK only in onDeleteSuccess, which clears stored
 * preferences and local database rows, then either starts the fragment's second remote deletion or
 * closes the screen. Both outcome methods reach the fragment through
 * DeleteAccountFragment.getInstance(), so that fragment must already have been created.
 */
package com.zenrilor.messaging.ui.delete_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.personality.MySQLiteHelper;

public class DeleteAccountActivity extends CACompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = new Intent();
        setContentView(R.layout.activity_delete_account);
        ButterKnife.bind(this);
        // Default result, so leaving by back or home before any success reports a cancelled
        // deletion to the caller.
        setResult(Activity.RESULT_CANCELED, intent);
        setTitle(R.string.title_activity_delete_account);
        showBackButton(true);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animation resources turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Dismisses the progress dialog and shows the localized failure text followed directly by the
     * given reason; the activity result is left as it was.
     */
    public void onDeleteFailed(String reason) {
        DeleteAccountFragment.getInstance().hideDialog();
        Toast.makeText(this, getString(R.string.account_deletaion_failed) + reason, Toast.LENGTH_SHORT).show();
    }

    /**
     * Local state is cleared before the branch, so even if the data-message deletion that follows
     * fails, this device has already lost the logged-in user, the upload markers and the local
     * database contents.
     */
    public void onDeleteSuccess() {
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        DeleteAccountFragment.getInstance().hideDialog();
        DeleteAccountFragment.getInstance().disableButton();

        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, false);
        CrushhUtils.clearPreference(this, "SP_LOGGED_IN_USER");
        CrushhUtils.clearPreference(this, "SP_IS_WHOLE_DATABASE_UPLOADED_ONCE");
        CrushhUtils.clearPreference(this, "SP_NEXT_VERSION_INDEX");
        CrushhUtils.clearPreference(this, "SP_LAST_FILE_UPLOADED_TIMESTAMP");
        MySQLiteHelper myDBHelper = new MySQLiteHelper(this);
        myDBHelper.deleteAllData();
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) { // MEI data account still has to be deleted
            DeleteAccountFragment.getInstance().deleteDataMessageAccount();
        } else {
            Toast.makeText(this, getString(R.string.account_deleted), Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the system back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
