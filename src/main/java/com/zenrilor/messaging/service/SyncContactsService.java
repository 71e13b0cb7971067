/*
 * Syncs contacts as queued background work, only when the device is online, the user is logged in
 * with an active user id and has agreed to contact sync. An intent with EXTRA_FULL_CONTACT_SYNC
 * runs the full launch-time sync; otherwise the numbers in EXTRA_CONTACT_LIST are resolved to
 * contacts and passed to ContactSync with the by-date flag and a preferences editor.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.data.ContactSync;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.ArrayList;

public class SyncContactsService extends SafeJobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Job id 8 identifies this service's work queue and must not change between calls.
        JobIntentService.enqueueWork(context, SyncContactsService.class, 8, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        ContactsDatabase cdb =
                new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());

        // A value of -1 fails the check below, so no sync runs.
        int myActiveUserID = cdb.getMyActiveUserID();

        if (QuickCommonAPIs.isConnected(getApplicationContext()) &&
                CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) &&
                myActiveUserID != -1 &&
                CAPreferences.getBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED)
        ) {

            // A full sync ignores the number list and returns right after.
            if (intent.getBooleanExtra("EXTRA_FULL_CONTACT_SYNC", false)) {
                ContactSync.app_launched(this);
                return;
            }

            ArrayList<String> numbers = intent.getStringArrayListExtra("EXTRA_CONTACT_LIST");
            boolean potential = intent.getBooleanExtra("EXTRA_CONTACT_BYDATE", false);

            SharedPreferences contactsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = contactsPrefs.edit();

            try {
                // A missing or empty list does nothing; any exception from the sync is printed and
                // swallowed.
                if (numbers != null && !numbers.isEmpty()) {
                    ContactSync.syncContacts(ContactList.getByNumbers(numbers, false), ed, potential, false, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
