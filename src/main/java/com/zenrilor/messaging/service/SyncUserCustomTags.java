/*
 * Applies server-supplied custom tags to local conversations. onHandleWork parses the custom_tags
 * JSON extra and, for a logged-in user, gathers every phone number in the device contacts, keeps
 * those that format to a national number and look possible, and maps a hash of each national
 * number to its stripped number. A background thread then creates a hidden label per tag, matches
 * the tag's contact hashes against that map, labels each matching conversation thread and, when
 * the database is synced, pushes the thread's joined label ids to DataSource.
 */
package com.zenrilor.messaging.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUserCustomTags extends SafeJobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Job id 10 identifies this service's work queue and must not change between calls.
        JobIntentService.enqueueWork(context, SyncUserCustomTags.class, 10, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        try {
            JSONObject jsonObject = new JSONObject(intent.getStringExtra("custom_tags"));
            ContactsDatabase contactsDatabase =
                    new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());

            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {

                // Maps each contact id to all of its phone numbers, since one contact can have
                // several rows in the phone table.
                LongSparseArray<List<String>> hashmap = new LongSparseArray<>();
                ContentResolver cr = MessagingApp.getApplication().getContentResolver();
                Cursor pCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, null);
                while (pCursor != null && pCursor.moveToNext()) {
                    long contactID = pCursor.getLong(0);
                    String phoneNo = pCursor.getString(1);
                    List<String> categories;
                    // The first number for an id creates its list and later ones append to it, so
                    // duplicate numbers are kept.
                    if (hashmap.get(contactID) != null) {
                        categories = hashmap.get(contactID);
                    } else {
                        categories = new ArrayList<>();
                        hashmap.put(contactID, categories);
                    }
                    categories.add(phoneNo);
                }
                if (pCursor != null) {
                    pCursor.close();
                }

                Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null
                        , null, null);

                ArrayList<String> contactList = new ArrayList<>();

                // Contacts with no phone rows add nothing, because their id has no entry in the
                // map.
                while (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    List<String> nums = hashmap.get(id);
                    if (nums != null) {
                        contactList.addAll(nums);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

                ArrayList<String> filteredContacts = new ArrayList<>();

                // First filter on the raw numbers: null, unformattable or impossible numbers are
                // dropped before the contact lookup.
                for (String number : contactList) {
                    if (number != null
                            && CrushhUtils.formatNumberToNational(
                                    number, MessagingApp.getApplication().getDeviceCountryCode()
                            ) != null
                            && CrushhUtils.isPossibleNumber(number)) {
                        filteredContacts.add(number);
                    }
                }

                ArrayList<Contact> contacts = ContactList.getByNumbers(filteredContacts, false);

                // With no matching contacts there is nothing to tag, so the job ends before any
                // label is created.
                if (contacts.isEmpty()) {
                    return;
                }

                Map<String, String> localContacts = new ArrayMap<>();

                for (Contact contact : contacts) {

                    if (contact == null) {
                        continue;
                    }

                    // Separators are stripped before formatting, e.g. "555 0100" becomes
                    // "5550100", so both the hash and the stored value use the plain number.
                    String contactNumber =
                            String.valueOf(
                                    PhoneNumberUtils.stripSeparators(contact.getNumber())
                            );

                    String nationalNumber =
                            CrushhUtils.formatNumberToNational(
                                    contactNumber,
                                    MessagingApp.getApplication().getDeviceCountryCode()
                            );

                    if (nationalNumber == null ||
                            !CrushhUtils.isPossibleNumber(contactNumber)) {
                        continue;
                    }
                    // Keys are hashes of the national form, so the tag payload must list contacts
                    // in that same hashed form to match; two contacts with the same national
                    // number share a key and the later one wins.
                    localContacts.put(
                            Objects.requireNonNull(EncryptUtils.hashThis(nationalNumber)),
                            contactNumber
                    );
                }

                // The labelling runs on a separate thread, so onHandleWork returns without waiting
                // for it; the thread uses the parsed JSON, the database and the map built above.
                new Thread(() -> {

                    JSONArray customTags = jsonObject.optJSONArray("custom_tags");

                    if (customTags == null) {
                        return;
                    }

                    for (int i = 0; i < customTags.length(); i++) {

                        try {
                            // Each tag is handled on its own, so a failing tag is recorded and the
                            // loop moves on to the next.
                            JSONObject tagObject = new JSONObject(customTags.get(i).toString());

                            // Every tag creates a label and hides it, even when none of its
                            // contacts match.
                            long id = contactsDatabase.addLabel(new Label(tagObject.optString("tag_text")));
                            contactsDatabase.hideLabel(id);

                            JSONArray phonebook_telephone = tagObject.optJSONArray("contacts");

                            // A tag without a contacts array keeps its hidden label and is
                            // otherwise skipped.
                            if (phonebook_telephone == null) {
                                continue;
                            }

                            for (int j = 0; j < phonebook_telephone.length(); j++) {

                                try {

                                    // Entries whose hash is not in the local map are ignored.
                                    if (localContacts.containsKey(phonebook_telephone.get(j).toString())) {

                                        // The thread id is looked up from the stripped local
                                        // number stored for that hash.
                                        long threadID =
                                                Utils.getThreadId(
                                                        MessagingApp.getApplication().getApplicationContext(),
                                                        localContacts.get(phonebook_telephone.get(j).toString())
                                                );

                                        contactsDatabase.labelThread(threadID, id);

                                        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {

                                            // join the thread's label ids into a comma-separated string
                                            List<Long> labelIds =
                                                    contactsDatabase.getLabelIdsFromThread(threadID);

                                            // Example: label ids [3, 7] become "3,7"; an empty
                                            // list sends null instead of an empty string.
                                            String labels =
                                                    labelIds.isEmpty() ? null : TextUtils
                                                            .join(",", labelIds);

                                            DataSource.INSTANCE.updateConversationLabels(
                                                    getApplicationContext(),
                                                    threadID,
                                                    labels
                                            );
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A bad entry is recorded and the remaining entries of the
                                    // same tag are still processed.
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }

                        } catch (SQLiteDatabaseLockedException | JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }).start();
            }

        } catch (SQLiteDatabaseLockedException | JSONException e) {
            // Parse or database-lock failures before the thread starts end the job here, with the
            // error recorded.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
