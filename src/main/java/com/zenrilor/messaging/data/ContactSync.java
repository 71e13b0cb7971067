/*
 * Uploads the device's contact numbers to a server and stores the numbers it reports as registered
 * users. app_launched checks the contacts permission, the login flag and the consent flag before
 * doing anything. It then either starts the first full sync through syncAllContacts, or re-sends
 * the cached contact list when time or launch-count conditions hold. syncContacts filters and
 * normalises numbers, posts them with the user's credentials, and on success writes the returned
 * users to ContactsDatabase. During a full sync, progress is kept per part as a JSON boolean list
 * under PARTS_CONTACT_SYNC, and the static isFullSyncing flag stops a second full-sync request
 * from starting while one is running.
 */
package com.zenrilor.messaging.data;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.service.SyncContactsService;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSync {

    private static String TAG = "ContactSync";

    /**
     * Replaced on each syncAllContacts run, first with every phone number found for a contact and
     * then with only the numbers that pass validation.
     */
    public static ArrayList<String> numbers;

    /**
     * Set when a full-sync request starts and cleared on each early return, on the failure paths
     * and before the next part is queued on success, so the next part's call is not rejected by
     * the guard.
     */
    private static boolean isFullSyncing = false;

    /**
     * Called on app launch; launch_count is only incremented once all three gates below pass.
     */
    public static void app_launched(final Context context) {

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {

            return;
        }

        if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            return;
        }

        if (!CAPreferences.getBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED)) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Counts launches since the last reset; only a successful syncContacts call with
        // isCalledFromAutoSyncContacts false sets it back to 0.
        long launch_count = prefs.getLong("launch_count", 0) + 1; // increment launch count

        editor.putLong("launch_count", launch_count);

        // Stays 0 until a successful auto sync writes the current time into it.
        long date_last_launch = prefs.getLong("date_last_launch", 0);

        boolean was_whole_contacts_synced_once = prefs.getBoolean("was_whole_contacts_synced_once", false);

        // Until a full sync has marked the last part done, each qualifying launch sends the next
        // unsynced part instead of re-syncing the cached list.
        if (!was_whole_contacts_synced_once) {
            ContactSync.syncAllContacts();
        } else {
            // one day in milliseconds
            boolean isDayPassed = (System.currentTimeMillis() >= date_last_launch + DateUtils.DAY_IN_MILLIS);
            boolean isOnes = date_last_launch == 0;
            // Auto syncs write only date_last_launch and never reset the counter, so once it
            // reaches 6 this stays true on later launches until another caller resets it.
            boolean isLaunchPassed = launch_count >= 6;

            // Each of the three conditions is tested on its own, and each one reads the contact
            // cache again.
            if (isOnes) {
                final ContactList contactList = Contact.getContactsListCache();
                if (contactList != null) {
                    syncContacts(contactList, editor, true, false, null);
                }
            }

            if (isDayPassed) {
                final ContactList contactList = Contact.getContactsListCache();

                if (contactList != null) {
                    syncContacts(contactList, editor, true, false, null);
                }
            }

            if (isLaunchPassed) {
                final ContactList contactList = Contact.getContactsListCache();
                if (contactList != null) {
                    syncContacts(contactList, editor, true, false, null);

                }
            }
        }

        // Saves the incremented launch_count now; the same editor is handed to syncContacts, whose
        // response callbacks write to it and apply it again later.
        editor.apply();
    }

    /**
     * @param isFullSyncContacts If it is called from Full list sync from Permission or First Time Sync
     */
    public static void syncContacts(ContactList contactList, SharedPreferences.Editor editor, boolean isCalledFromAutoSyncContacts, final boolean isFullSyncContacts, GeneralResponseListener generalResponseListener) {

        // A full-sync call returns at once while another full sync is in progress; non-full calls
        // skip the guard entirely. On success, isCalledFromAutoSyncContacts decides whether
        // date_last_launch is stamped or launch_count is reset.
        if (isFullSyncContacts) {
            if (isFullSyncing) {
                return;
            }

            isFullSyncing = true;
        }

        // An empty list sends no request, but the guard must still be released or later full syncs
        // would be blocked.
        if (contactList.isEmpty()) {
            if (isFullSyncContacts) {
                isFullSyncing = false;
            }
            return;
        }

        ContactsDatabase contactsDatabase;
        CUser mUserInfo;
        int mUserId;
        String mApiKey;

        // A locked or closed database gets one retry with a new ContactsDatabase; a second failure
        // is not caught here, but the full-sync guard is released before it is rethrown.
        try {
            // The user ID and API key of the active user are read from the contacts database and
            // sent with the request.
            contactsDatabase = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
            try {
                mUserInfo = contactsDatabase.getMyActiveUserInfo();
            } catch (IllegalStateException | SQLiteDatabaseLockedException se) {
                mUserInfo = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext()).getMyActiveUserInfo();
            }

            mUserId = mUserInfo.getUserID();
            mApiKey = mUserInfo.getApiKey();
        } catch (RuntimeException re) {
            if (isFullSyncContacts) {
                isFullSyncing = false;
            }
            throw re;
        }

        AsyncHttpClient client;
        // Off the main thread the client from getSyncHttpClient is used; on the main thread the
        // client from getAsyncHttpClient is used.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The reply handler needs a looper on this thread, even with the blocking client.
            if (Looper.myLooper() == null) Looper.prepare();
            client = CACompatActivity.getSyncHttpClient();
        } else {
            client = CACompatActivity.getAsyncHttpClient();
        }

        // A full-sync request gets CACompatActivity's second connect timeout and twice its second
        // response timeout; any other call uses 10 s to connect and 30 s for the response, both
        // given in milliseconds.
        if (isFullSyncContacts) {
            client.setConnectTimeout(CACompatActivity.mConnectTimeout2);
            client.setResponseTimeout(CACompatActivity.mResponseTimeout2 * 2);
        } else {
            client.setConnectTimeout(10000);
            client.setResponseTimeout(30000);
        }
        final RequestParams params = new RequestParams();
        params.put("userID", mUserId);
        params.put("apiKey", mApiKey);

        final JSONArray jsonArrayContactList = new JSONArray();

        try {
            // Null contacts are skipped, separators are stripped, and a number is kept only if it
            // formats to a national number for the device country and is a possible number; kept
            // numbers are sent in E.164 form.
            for (Contact contact : contactList) {
                if (contact == null) {
                    continue;
                }
                String mContactNumber = contact.getNumber();
                mContactNumber = String.valueOf(PhoneNumberUtils.stripSeparators(mContactNumber));
                if (CrushhUtils.formatNumberToNational(mContactNumber, MessagingApp.getApplication().getDeviceCountryCode()) == null
                        || !CrushhUtils.isPossibleNumber(mContactNumber)) {
                   continue;
                }

                JSONObject mContactSync = new JSONObject().put("number", Utils.getNumberToE164(mContactNumber));
                // Entries go at the contact's index in the list, so skipped contacts leave null
                // slots. For example, if the first contact is invalid and the second is valid, the
                // array is [null, {"number":…}] and its length is 2.
                jsonArrayContactList.put(contactList.indexOf(contact), mContactSync);

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            if (isFullSyncContacts) {
                isFullSyncing = false;
            }
            return;
        }

        // Length is 0 only when no contact was kept, in which case no request is sent.
        if (jsonArrayContactList.length() == 0) {
            if (isFullSyncContacts) {
                isFullSyncing = false;
            }
            return;
        }

        // The whole number array goes as a single string form field.
        params.put("contactList", jsonArrayContactList.toString());
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        params.put("RCSUser", Boolean.valueOf(CAPreferences.getBoolean(CAPreference.IS_RCS_USER)));
        WebService.addVersionToParamsWithPeriods(params);

        SharedPreferences sharedPreferences = MessagingApp.getApplication().getApplicationContext().getSharedPreferences(
                QuickCommonAPIs.PREFS_NAME, Context.MODE_PRIVATE);
        // The stored FCM token is only sent when it is not empty.
        String newToken = sharedPreferences.getString("fcm_token", "");
        if (!newToken.isEmpty()) {
            params.put("token", newToken);
        }
        params.put("firebase_project", "mei");

        Log.d(TAG, "Contact Sync contacts: " + jsonArrayContactList.length());

        final SharedPreferences.Editor finalEditor = editor;
        client.post(QuickCommonAPIs.CONTACT_LIST_SYNC_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final byte[] response) {

                        try {
                            // The body must be a JSON object with state, data and errorCode; if
                            // any of them is missing, getString or getInt throws JSONException,
                            // which is handled by the catch below.
                            String str = new String(response, StandardCharsets.UTF_8);

                            JSONObject jsonObject = new JSONObject(str);

                            Log.d(TAG, "syncContacts() jsonObject: " + jsonObject);

                            String state = jsonObject.getString("state"),
                                    serverData = jsonObject.getString("data");
                            final int errorCode = jsonObject.getInt("errorCode");
                            if (state.equals("Success")) {

                                // data is a string holding a JSON object, and its
                                // jsonArrayContactListResult entry is itself a string holding the
                                // user array, so the response is parsed in three layers.
                                JSONObject dataObject = new JSONObject(serverData);

                                String contactListResult = dataObject.getString("jsonArrayContactListResult");

                                JSONArray jsonArray = new JSONArray(contactListResult);

                                final ArrayList<CUser> contactRows = new ArrayList<>();
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                                        if (jsonObject2 != null) {
                                            CUser contactRow = new CUser();

                                            int mUserID;
                                            // optInt gives 0 when userID is absent, so only an
                                            // explicit -1 is skipped by the check below.
                                            mUserID = jsonObject2.optInt("userID");

                                            String xNumber = jsonObject2.optString("number");
                                            // Rows flagged -1 and the signed-in user's own number
                                            // are left out of the results.
                                            if (mUserID == -1
                                                    || PhoneNumberUtils.compare(xNumber, CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT))) {
                                                continue;
                                            }

                                            // The server returns no name, so the number is stored
                                            // as the display name.
                                            contactRow.setName(xNumber);
                                            contactRow.setNumber(xNumber);
                                            contactRow.setUserID(mUserID);

                                            int status;

                                            status = jsonObject2.optInt("status");

                                            contactRow.setStatus(status);

                                            String mPublicKey = jsonObject2.optString("publicKey");

                                            contactRow.setPublicKey(mPublicKey);


                                            boolean isDMEnabled = jsonObject2.optBoolean("isDMEnabled");
                                            contactRow.setDMEnabled(isDMEnabled);

                                            boolean isLoggedIn = jsonObject2.optBoolean("isLoggedIn");
                                            // The boolean isLoggedIn is stored as the integer 1 or
                                            // 0.
                                            contactRow.setActiveUser(isLoggedIn ? 1 : 0);

                                            String mUpdatedAt = jsonObject2.optString("updatedAt");
                                            contactRow.setUpdatedAt(mUpdatedAt);

                                            contactRows.add(contactRow);
                                        }
                                    }
                                }


                                // Auto syncs record when they last succeeded; other calls reset
                                // the launch counter instead.
                                if (isCalledFromAutoSyncContacts) {
                                    long currentTimeMillis = System.currentTimeMillis();
                                    finalEditor.putLong("date_last_launch", currentTimeMillis);
                                } else {
                                    finalEditor.putLong("launch_count", 0);
                                }

                                contactsDatabase.addUsers(contactRows);
                                // The DataSource copy is only updated once IS_DATABASE_SYNCED is
                                // set.
                                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                    DataSource.INSTANCE.updateContacts(MessagingApp.getApplication().getApplicationContext(), contactRows);
                                }

                                // The guard is cleared before the next part is queued, so that
                                // part's syncContacts call is not rejected.
                                if (isFullSyncContacts) {
                                    isFullSyncing = false;
                                }

                                if (isFullSyncContacts) {
                                    // The first false entry is marked true. If it was the last
                                    // entry, the whole list counts as synced once; otherwise
                                    // SyncContactsService is queued for the next part. For
                                    // example, [true,false,false] becomes [true,true,false] and
                                    // queues the service, and the next success gives
                                    // [true,true,true] and sets the flag.
                                    ArrayList<Boolean> booleans = new Gson().fromJson(CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC), ArrayList.class);
                                    for (int i = 0; i < booleans.size(); i++) {
                                        if (booleans.get(i)) {
                                            //already sync
                                            continue;
                                        }
                                        booleans.set(i, true);
                                        //when the last part has been synced.
                                        if ((booleans.size() - i) == 1) {
                                            finalEditor.putBoolean("was_whole_contacts_synced_once", true);
                                        } else {
                                            Intent intent = new Intent(MessagingApp.getApplication(), SyncContactsService.class);
                                            intent.putExtra("EXTRA_FULL_CONTACT_SYNC", true);
                                            SyncContactsService.enqueueWork(MessagingApp.getApplication(), intent);
                                        }
                                        break;
                                    }
                                    CAPreferences.setString(CAPreference.PARTS_CONTACT_SYNC, new Gson().toJson(booleans, ArrayList.class));
                                }
                                // Commits the date or counter change and any whole-sync flag
                                // together.
                                finalEditor.apply();

                                if (generalResponseListener != null) {
                                    generalResponseListener.onSuccess("");
                                }
                            } else if (state.equals("Fail")) {
                                if (isFullSyncContacts) {
                                    finalEditor.putBoolean("was_whole_contacts_synced_once", false);
                                    isFullSyncing = false;
                                }

                                finalEditor.apply();
                                // The logout for errorCode 11 is posted to the main looper because
                                // this callback may run on a worker thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    int statue;

                                    @Override
                                    public void run() {
                                        statue = errorCode;
                                        if (statue == 11) {
                                            UploadUtil.logout(MessagingApp.getApplication(), "SyncContacts in " + TAG);
                                        }
                                    }
                                });

                                if (generalResponseListener != null) {
                                    generalResponseListener.onFailure("");
                                }
                            }
                        } catch (JSONException e) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                            // An unparseable reply is handled like Fail, but without the logout
                            // check.
                            if (isFullSyncContacts) {
                                isFullSyncing = false;
                                finalEditor.putBoolean("was_whole_contacts_synced_once", false);
                            }
                            finalEditor.apply();
                            e.printStackTrace();

                            if (generalResponseListener != null) {
                                generalResponseListener.onFailure("");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                          Throwable e) {

                        new Handler(Looper.getMainLooper()).post(() -> {
                        });
                        // A network or HTTP failure resets the full-sync state the same way a Fail
                        // reply does.
                        if (isFullSyncContacts) {
                            isFullSyncing = false;
                            finalEditor.putBoolean("was_whole_contacts_synced_once", false);
                        }
                        finalEditor.apply();

                        if (generalResponseListener != null) {
                            generalResponseListener.onFailure("");
                        }
                    }
                });
    }

    /**
     * Syncs the next unsynced part of all valid device contact numbers.
     */
    private static void syncAllContacts() {

        // Maps each contact ID to all of its phone numbers, in the order the phone cursor returns
        // them.
        LongSparseArray<List<String>> results = new LongSparseArray<>();

        ContentResolver cr = MessagingApp.getApplication().getContentResolver();
        // Column 0 is the contact ID and column 1 is the number, matching the getLong(0) and
        // getString(1) calls below.
        Cursor curPhone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null,
                null, null);


        while (curPhone != null && curPhone.moveToNext()) {

            long id = curPhone.getLong(0);
            String number = curPhone.getString(1);

            List<String> numbs = null;

            if (results.get(id) != null) {
                numbs = results.get(id);
            } else {
                numbs = new ArrayList<>();
                results.put(id, numbs);
            }

            numbs.add(number);

        }

        if (curPhone != null) {
            curPhone.close();
        }
        String[] perms = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };
        // Numbers are collected in contacts-table order, and only for IDs that had phone rows.
        Cursor curContacts = cr.query(ContactsContract.Contacts.CONTENT_URI, perms, null,
                null,
                null);
        numbers = new ArrayList<String>();
        while (curContacts != null && curContacts.moveToNext()) {
            long id = curContacts.getLong(0);
            curContacts.getString(1);

            List<String> mobiles = results.get(id);
            if (mobiles != null) {
                numbers.addAll(mobiles);
            }
        }

        if (curContacts != null) {
            curContacts.close();
        }

        ArrayList<String> numberList = new ArrayList<>();

        // Uses the same validity test as syncContacts, so every part holds only numbers that will
        // actually be sent.
        for (String number : numbers) {
            if (number != null) {
                if (CrushhUtils.formatNumberToNational(number, MessagingApp.getApplication().getDeviceCountryCode()) == null
                        || !CrushhUtils.isPossibleNumber(number)) {
                    continue;
                }
                numberList.add(number);
            }
        }
        numbers = numberList;
        //Sync 100 numbers at a time using split list.
        int parts = numbers.size() / 100;
        if (parts == 0 && numbers.size() > 0) {
            parts = 1;
        }
        ArrayList<List<String>> splitList = new ArrayList<>();
        ArrayList<Boolean> partsContactSync = new ArrayList<>();
        for (int i = 0; i < parts; i++) {
            final int end = (parts - i) == 1 ? numbers.size() : (i + 1) * 100;
            final int start = (parts - i) == 1 ? ((i + 1) * 100 - 100) : (end - 100);
            splitList.add(numbers.subList(start, end));
            // New false flags are only built when no progress list is stored yet.
            if (CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC) == null) {
                partsContactSync.add(false);
            }
        }

        if (CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC) == null) {
            CAPreferences.setString(CAPreference.PARTS_CONTACT_SYNC, new Gson().toJson(partsContactSync, ArrayList.class));
        } else {
            // The stored flags are kept by position; the list is trimmed from the end or padded
            // with false until it has one entry per part.
            partsContactSync = new Gson().fromJson(CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC), ArrayList.class);
            if (splitList.size() != partsContactSync.size()) {
                if (partsContactSync.size() > splitList.size()) {
                    int sizeFixer = partsContactSync.size() - splitList.size();
                    for (int i = 0; i < sizeFixer; i++) {
                        partsContactSync.remove(partsContactSync.size() - 1);
                    }
                } else {
                    int sizeFixer = splitList.size() - partsContactSync.size();
                    for (int i = 0; i < sizeFixer; i++) {
                        partsContactSync.add(false);
                    }
                }
                CAPreferences.setString(CAPreference.PARTS_CONTACT_SYNC, new Gson().toJson(partsContactSync, ArrayList.class));
            }
        }

        // This local list hides the static field and ends up holding a copy of the first part not
        // yet marked synced.
        List<String> numbers = new ArrayList<>();
        if (CAPreferences.getString(CAPreference.PARTS_CONTACT_SYNC) != null) {
            for (int i = 0; i < partsContactSync.size(); i++) {
                if (partsContactSync.get(i)) {
                    continue;
                } else {
                    numbers = new ArrayList<>(splitList.get(i));
                    break;
                }
            }
        } else {
            numbers = new ArrayList<>(splitList.get(0));
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessagingApp.getApplication());

        SharedPreferences.Editor editor = prefs.edit();

        if (!numbers.isEmpty()) {

            try {
                // Sent as a full, auto-flagged sync; its success handler marks this part done and
                // queues the next one.
                ContactList phoneContacts = ContactList.getByNumbers(numbers, false);
                syncContacts(phoneContacts, editor, true,
                        true, null);
            } catch (Exception e) {
                // Any failure while building or sending the part is reported to Crashlytics and
                // not rethrown.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            } finally {
                if (curContacts != null) {
                    curContacts.close();
                }
            }
        } else if (!partsContactSync.isEmpty()) {
            // Every stored part is already marked synced, so the whole list counts as synced once.
            editor.putBoolean("was_whole_contacts_synced_once", true);
            editor.apply();
        }
    }
}
