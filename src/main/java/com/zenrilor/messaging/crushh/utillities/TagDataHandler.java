/*
 * Keeps a process-wide copy of the tag choice lists (genders, relationship types and their
 * subtypes), and syncs per-number tag values between the server and the local contacts database.
 * The choice lists come from a cache file or a download and are parsed into static lists; initTags
 * then turns them into database tag rows. Tags for a number are fetched once per process and
 * written to the database, after which the registered listeners are told. Edits are queued with
 * publishValues or publishTimestampValues and are only sent, and applied locally, when finish
 * runs, which also empties both queues. Publish results are recorded as per-thread or preference
 * flags, and publish listeners are called once a publish succeeds.
 */
package com.zenrilor.messaging.crushh.utillities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.views.ContactDetailsActivity;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.credits.SubscriptionActivity;
import com.zenrilor.messaging.ui.view.LabelToggleView;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagDataHandler {


    public interface TagDataListener {
        void tagDataUpdated();
    }

    public interface TagDataPublishListener {
        void tagDataPublished();
    }

    /**
     * Subtype choices, keyed by relationship type value; the server's "crush" category is stored
     * under "romantic" so it matches the renamed type in relationshipTypes.
     */
    private static Map<String, List<Pair<String, String>>> relationshipSubtypesMap = new ArrayMap<>();
    /**
     * Raw choice array last accepted from the cache file or the server; updateMaps reads indexes
     * 0, 2 and 3 of it, and index 1 is not read here.
     */
    public static JSONArray mData;
    public static String userPhone;
    public static List<Pair<String, String>> relationshipTypes = new ArrayList<>();
    private static List<Pair<String, String>> genders = new ArrayList<>();
    /**
     * Starts true so a cache load is accepted before any download; once server data is loaded it
     * turns false and later cache loads are ignored.
     */
    private static boolean isCached = true;
    /**
     * Set once server data has been loaded and written to the cache file; reset if that write
     * fails, so initData downloads again.
     */
    public static boolean hasCheckedInSession = false;
    private static boolean isDownloading = false;
    /**
     * Numbers whose tags were fetched without error in this process; getTagsForContact skips the
     * server query for them.
     */
    private static HashSet<String> numbersChecked = new HashSet<>();
    /**
     * Tag edits queued by publishValues, keyed by backend field name; finish sends them and then
     * replaces this map with an empty one.
     */
    private static Map<String, String> pendingChanges = new ArrayMap<>();
    /**
     * Timestamped edits keyed by tag or label name; a later entry with the same key replaces the
     * earlier one until finish sends and clears them.
     */
    private static Map<String, Tag> pendingTimestampChanges = new ArrayMap<>();
    /**
     * Created on the first addListener call, so it stays null, and updateListeners does nothing,
     * until then.
     */
    private static List<TagDataListener> listeners;
    private static ArrayList<TagDataPublishListener> publishListeners;
    static String TAG = TagDataHandler.class.getSimpleName();

    public static Map<String, String> getPendingChanges() {
        return pendingChanges;
    }

    public static Map<String, Tag> getPendingTimestampChanges() {
        return pendingTimestampChanges;
    }

    static {
        relationshipTypes.add(new Pair("business", "business"));
        relationshipTypes.add(new Pair("romantic", "romantic"));
        relationshipTypes.add(new Pair("family", "family"));
        relationshipTypes.add(new Pair("friend", "friend"));
        relationshipTypes.add(new Pair("professional", "professional"));
    }

    /**
     * The instance has no state of its own; constructing it only runs the static initData.
     */
    public TagDataHandler() {
        initData();
    }

    /**
     * Loads the choice lists, from the cache file first and then from the server if needed. Each
     * call registers another listener that keeps userPhone in step with the stored account number.
     */
    public static void initData() {
        LiveViewManager.registerView(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, null, value -> {
            userPhone = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        });


        // Already loaded from the server in this session, so neither the file nor the network is
        // needed.
        if (mData != null && hasCheckedInSession) {
            return;
        }
        File file = new File(MessagingApp.getApplication().getCacheDir(), "cachedValues.val");
        loadFromFile(file);
        // Reads as (file exists and server data already loaded) or a download in progress. A cache
        // load by itself does not set hasCheckedInSession, so a cold start shows cached values and
        // still downloads.
        if (file.exists() && hasCheckedInSession || isDownloading) {
            return;
        }


        isDownloading = true;
        RequestParams params = new RequestParams();

        AsyncHttpClient client;
        // Off the main thread the sync client is used, so the request completes within this call.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            client = CACompatActivity.getSyncHttpClient2();
        } else
            client = CACompatActivity.getAsyncHttpClient2();
        params.add("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));

        params.add("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        client.get(APIConstants.GET_ALL_TAG_CHOICES_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Parsing and the cache write run on the main thread, where the choice lists are read.
                new Handler(Looper.getMainLooper()).post(() -> loadFromJsonObject(response, false));
                // The flag is cleared here, before the posted parse runs, as well as in onFinish.
                isDownloading = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //dummy
            }

            @Override
            public void onFinish() {
                super.onFinish();
                isDownloading = false;
            }
        });


    }

    /**
     * Reads the single String written by loadFromJsonObject and loads it as cached data; a missing
     * file, a read error or bad JSON leaves the current data unchanged.
     */
    private static void loadFromFile(File file) {
        if (!file.exists()) return;
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            String data = (String) ois.readObject();
            JSONArray parsedData = new JSONArray(data);
            ois.close();
            loadFromJsonObject(parsedData, true);

        } catch (IOException | ClassNotFoundException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a new choice array, writes it to the cache when it came from the server, rebuilds
     * the lists and database tags, and then notifies the listeners.
     */
    public static void loadFromJsonObject(JSONArray response, boolean fromCache) {
        // The same array as already loaded needs no rebuild or notification.
        if (response.equals(mData))
            return;
        // Cache data never replaces server data; for example, after a download sets isCached to
        // false, a later loadFromFile call returns here.
        if (!isCached && fromCache) return;
        mData = response;
        isCached = fromCache;
        if (!fromCache) {
            hasCheckedInSession = true;
            try {
                //cache to file
                File file = new File(MessagingApp.getApplication().getCacheDir(), "cachedValues.val");

                // The array is stored as one serialized String so loadFromFile can read it back
                // with a single readObject.
                try (FileOutputStream fos = new FileOutputStream(file);
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) {

                    oos.writeObject(response.toString());

                    oos.close();
                }
            } catch (IOException e) {
                hasCheckedInSession = false;
                e.printStackTrace();
            }
        }
        updateMaps();
        updateListeners();
    }

    public static List<Pair<String, String>> getGenders() {
        return genders;
    }

    /**
     * Returns the event time stored for the number's tag, or 0 when the database has no such tag
     * row.
     */
    public static long getTimestampEventForKey(String key, String number, boolean isNationalNumber) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication());
        Tag val = db.getTimestampTagsEvent(number, key, isNationalNumber);
        if (val != null)
            return val.getTimestampEvent();
        return 0;
    }

    /**
     * Rebuilds the gender list from the "tag_choices" array as (value, text) pairs; entries that
     * failed to parse are skipped, and a missing array leaves the list empty.
     */
    public static void getGenders(JSONObject object) {
        genders.clear();
        try {
            JSONArray tags = (JSONArray) object.get("tag_choices");
            JsonTag[] tag_ = getTags(tags);
            for (JsonTag tag : tag_)
                if (tag != null)
                    genders.add(new Pair<>(tag.value, tag.text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the subtype map with one list per category. If parsing stops part way, the
     * categories read before the error stay in the map.
     */
    public static void getRelationSubtypes(JSONObject object) {
        String iteratorkey = "romantic";
        relationshipSubtypesMap.clear();
        try {
            JSONArray tag_categories = (JSONArray) object.get("tag_categories");
            JSONObject currCategory;
            for (int i = 0; i < tag_categories.length(); i++) {
                currCategory = (JSONObject) tag_categories.get(i);
                List<Pair<String, String>> toAdd = new ArrayList<>();
                String category = currCategory.getString("tag_category");
                // The server calls this category "crush"; it is stored as "romantic" to match the
                // renamed relationship type.
                if (category.equalsIgnoreCase("crush"))
                    category = iteratorkey;
                JSONArray tagChoices = currCategory.getJSONArray("tag_choices");

                for (JsonTag tag : getTags(tagChoices))
                    if (tag != null)
                        toAdd.add(new Pair<>(tag.value, tag.text));
                relationshipSubtypesMap.put(category, toAdd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Rebuilds the relationship type list, renaming the value "crush" to "romantic" while keeping
     * the server's display text.
     */
    public static void getRelationTypes(JSONObject object) {
        relationshipTypes.clear();
        try {
            JSONArray tags = (JSONArray) object.get("tag_choices");
            for (JsonTag tag : getTags(tags)) {
                if (tag == null)
                    continue;
                if (tag.value.equalsIgnoreCase("crush"))
                    tag.value = "romantic";
                relationshipTypes.add(new Pair<>(tag.value, tag.text));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an array the same length as the input, with a null wherever an entry was not an
     * object or lacked a required field, so callers must skip nulls.
     */
    private static JsonTag[] getTags(JSONArray tags) {
        JsonTag currTag;
        JsonTag[] ret = new JsonTag[tags.length()];
        for (int i = 0; i < tags.length(); i++) {
            try {
                currTag = new JsonTag((JSONObject) tags.get(i));
                ret[i] = currTag;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

    /**
     * Each section is parsed on its own, so a bad entry at one index does not stop the others; the
     * database tags are then rebuilt from whatever lists resulted.
     */
    private static void updateMaps() {
        try
        {
        getGenders((JSONObject) mData.get(0));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
        getRelationTypes((JSONObject) mData.get(2));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
        getRelationSubtypes((JSONObject) mData.get(3));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        initTags();
    }

    /**
     * Returns what the database holds now; on the first request for a number the server is also
     * queried, and listeners are told when the newer values land. An empty number means the user's
     * own phone.
     */
    public static List<Tag> getTagsForContact(CACompatActivity mContext, String profileQueryNumber, TagDataListener listener, boolean useFormattedNumber) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());

        if (profileQueryNumber.isEmpty())
            profileQueryNumber = userPhone;

        if (!numbersChecked.contains(profileQueryNumber)) {
            queryBackendForTags(mContext, profileQueryNumber, listener, useFormattedNumber);
        }

        return db.getTags(profileQueryNumber);
    }

    /**
     * Sends the contact query, or the user query when the number is the user's own, with the same
     * account, location, version, token and locale fields.
     */
    private static void queryBackendForTags(CACompatActivity mContext, final String profileQueryNumberFinal, TagDataListener listener, boolean isNationalNumber) {
        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);
        // Contacts are sent as a hash of the national-format number, never as the plain number.
        if (!profileQueryNumberFinal.equals(userPhone)) {
            if (isNationalNumber)
                params.put("contact_number", EncryptUtils.hashThis(profileQueryNumberFinal));
            else
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(CrushhUtils.formatNumberToNational(profileQueryNumberFinal))));


            AsyncHttpClient client;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                client = CACompatActivity.getSyncHttpClient2();
            } else
                client = CACompatActivity.getAsyncHttpClient2();
            client.get(APIConstants.GET_CONTACT_INFO, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // For a contact the server does not know, the open details screen is refreshed
                    // after a 300 ms delay if it is still alive. The number is not added to
                    // numbersChecked, so the next request asks again.
                    if (response.has("error") && WebService.contactNotFound(response, profileQueryNumberFinal)) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (mContext == null || mContext.isDestroyed() || mContext.isFinishing())
                                return;
                            Intent intent = new Intent(mContext, ContactDetailsActivity.class);
                            Contact con = Contact.get(profileQueryNumberFinal, false, true);
                            intent.putExtra("EXTRA_CONTACT_URI", con.getUri());
                            intent.putExtra("EXTRA_CONTACT_NAME", con.getName());
                            intent.putExtra("EXTRA_CONTACT_NUMBER", profileQueryNumberFinal);
                            intent.putExtra("EXTRA_NATIONAL_NUMBER", false);

                            if (mContext instanceof ContactDetailsActivity) {
                                ((ContactDetailsActivity) mContext).refresh(intent);
                            }
                        }, 300);
                        return;
                    }

                    // Contact tags and custom tags are stored before the number is marked as
                    // checked and the listeners run.
                    updateTags(profileQueryNumberFinal, response);
                    updateContactCustomTags(profileQueryNumberFinal, response);
                    numbersChecked.add(profileQueryNumberFinal);

                    updateListeners();
                }


                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        } else {
            AsyncHttpClient client;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                client = CACompatActivity.getSyncHttpClient2();
            } else
                client = CACompatActivity.getAsyncHttpClient2();
            client.get(APIConstants.GET_USER_INFO, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    updateUserTags(response);
                    updateUserCustomTags(response);
                    SubscriptionActivity.updateSubscriptionInfo(response);
                    numbersChecked.add(userPhone);
                    try {
                        // A null listener makes the method reference throw before anything is
                        // posted, and the catch falls back to notifying every registered listener.
                        new Handler(Looper.getMainLooper()).post(listener::tagDataUpdated);
                    } catch (Exception ex) {
                        updateListeners();
                    }
                }


                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }

    }

    /**
     * When the server reports no custom tags for the user but the database already held tags, the
     * local values are pushed back to the server through republishValues.
     */
    private static void updateUserCustomTags(JSONObject response) {
        // Read before the write below so the comparison sees the earlier database state.
        List<Tag> beforeDbVal = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext()).getTags(userPhone);
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        if (db.giveUserCustomTags(parseCustomTags(response)) == 0 && beforeDbVal.size() > 0)
            republishValues(userPhone);
    }

    private static void updateUserTags(JSONObject response) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        db.giveUserTags(parseTags(response));
    }


    private static void updateTags(String number, JSONObject response) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        db.giveContactTags(number, parseTags(response));
    }

    /**
     * Same check as for the user, followed by a background refresh of the conversation's label
     * list.
     */
    private static void updateContactCustomTags(String number, JSONObject response) {
        List<Tag> beforeDbVal = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext()).getTags(number);

        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        if (db.giveContactCustomTags(number, parseCustomTags(response)) == 0 && beforeDbVal.size() > 0)
            republishValues(number);
        // Runs only once the database is marked as synced; the thread's label ids are joined with
        // commas, for example 3 and 7 give "3,7", and an empty list is passed on as null.
        new Thread(() -> {
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                long threadId = Utils.getThreadId(MessagingApp.getApplication().getApplicationContext(), number);
                List<Long> labelsIDs = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext()).getLabelIdsFromThread(threadId);
                String labelsIDsString = null;
                if (!labelsIDs.isEmpty()) {
                    labelsIDsString = TextUtils.join(",", labelsIDs);
                }
                DataSource.INSTANCE.updateConversationLabels(MessagingApp.getApplication().getApplicationContext(), threadId, labelsIDsString);
            }
        }).start();
    }

    /**
     * Collects only the four profile fields that have a value, as (field, value) pairs ready for
     * the database.
     */
    static List<Pair<String, String>> parseTags(JSONObject jsonTags) {
        List<Pair<String, String>> ret = new ArrayList<>();
        tryGetVal("age", jsonTags, ret);
        tryGetVal("gender", jsonTags, ret);
        tryGetVal("relation_status", jsonTags, ret);
        tryGetVal("relation_status_subtype", jsonTags, ret);
        return ret;
    }

    static List<String> parseCustomTags(JSONObject jsonTags) {
        ArrayList<String> ret = new ArrayList<>();
        tryGetValCustomTags("custom_tags", jsonTags, ret);
        return ret;
    }

    /**
     * An empty value, a missing key or the literal text "null" is treated as absent, so the pair
     * is left out.
     */
    static void tryGetVal(String key, JSONObject response, List<Pair<String, String>> ret) {
        Pair<String, String> curr = parseFor(response, key);
        if (curr.second != null && !curr.second.isEmpty() && !curr.second.equals("null"))
            ret.add(curr);
    }

    static void tryGetValCustomTags(String key, JSONObject response, ArrayList<String> ret) {
        List<String> curr = parseForCustomTags(response, key);
        if (curr != null && !curr.isEmpty())
            ret.addAll(curr);
    }

    /**
     * Returns each array element as text; a missing key or a value that is not an array gives an
     * empty list.
     */
    static ArrayList<String> parseForCustomTags(JSONObject response, String key) {
        ArrayList<String> ret = new ArrayList<>();
        JSONArray jsonArray = response.optJSONArray(key);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    ret.add(jsonArray.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        return ret;
    }

    /**
     * The key "romantic" is looked up as "crush" in the response, but the pair keeps the caller's
     * key; a missing field yields an empty value.
     */
    static Pair<String, String> parseFor(JSONObject response, String key) {
        String toFind = key;
        if (key.equalsIgnoreCase("romantic"))
            toFind = "crush";
        String val = response.optString(toFind, "");
        return new Pair<>(key, val);
    }


    /**
     * Queues a non-empty field change. Setting relation_status also queues subtype "redact"; a
     * following non-empty subtype call replaces it, while an empty one is ignored and the "redact"
     * stays.
     */
    public static void publishValues(Pair<String, String> values) {
        if (values.first != null && values.second != null && !values.second.isEmpty() && !values.first.isEmpty()) {
            {
                pendingChanges.put(values.first, values.second);
                if (values.first.equalsIgnoreCase("relation_status"))
                    pendingChanges.put("relation_status_subtype", "redact");
            }
        }
    }

    /**
     * Queues a timestamped tag only when it carries something to send: a backend pair with both
     * parts non-empty, or, without a pair, a non-empty display title. A null tag is ignored.
     */
    public static void publishTimestampValues(Pair<String, Tag> values) {
        if (values.first != null && values.second != null) {
            if (values.second.getBackendKeyVals() != null && (values.second.getBackendKeyVals().first.isEmpty() || values.second.getBackendKeyVals().second.isEmpty()))
                return;
            if (values.second.getBackendKeyVals() == null && values.second.getDisplayTitle().isEmpty())
                return;
            pendingTimestampChanges.put(values.first, values.second);
        }
    }

    /**
     * Asks the server to delete one of the user's custom tags and records the result in
     * preferences so a failed delete can be found later.
     */
    public static void deleteCustomTags(final String toDelete) {
        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));

        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);


        AsyncHttpClient client;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            client = CACompatActivity.getSyncHttpClient();
        } else
            client = CACompatActivity.getAsyncHttpClient2();
        params.add("custom_tag", toDelete);

        client.post(APIConstants.DELETE_USER_CUSTOM_TAGS, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleCustomTagFailure(toDelete);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Only a body reading "success", in any case, counts as done; any other 2xx body
                // is handled as a failure.
                if (responseString.equalsIgnoreCase("success"))
                    handleCustomTagSuccess(toDelete);
                else
                    handleCustomTagFailure(toDelete);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                handleCustomTagFailure(toDelete);
            }

        });

    }

    /**
     * Takes the tag out of the set of failed deletes; the overall failure flag is cleared whatever
     * remains in that set.
     */
    private static void handleCustomTagSuccess(String toDelete) {
        CAPreferences.setBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED, false);
        Set<String> toDeleteList = CAPreferences.getStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED);
        toDeleteList.remove(toDelete);

        CAPreferences.setStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED, toDeleteList);
    }

    /**
     * Sets the failure flag and adds the tag to the persisted set; adding a tag already in the set
     * leaves it unchanged.
     */
    private static void handleCustomTagFailure(String toDelete) {
        CAPreferences.setBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED, true);
        Set<String> toDeleteList = CAPreferences.getStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED);
        toDeleteList.add(toDelete);
        CAPreferences.setStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED, toDeleteList);
    }

    /**
     * Sends and applies every queued change, then empties both queues and notifies the listeners.
     * An empty number targets the user's own record, since no contact_number is sent.
     */
    public static void finish(String number) {
        String formattedNumber = "";
        if (!number.isEmpty()) {
            formattedNumber = CrushhUtils.getFormattedNumber(number);
        }

        if (pendingChanges != null && pendingChanges.keySet().size() > 0) {
            // This names the same map object; because the field is then replaced with a new map,
            // later publishValues calls do not reach the map doDbWork is given.
            Map<String, String> pendingChangesClone = pendingChanges;
            String finalNumber = formattedNumber;
            AsyncTask.execute(() -> doDbWork(pendingChangesClone, finalNumber));

            RequestParams params = new RequestParams();
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));

            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

            WebService.addLocationParams(params);
            WebService.addVersionToParams(params);
            WebService.addFirebaseMessagingToken(params);
            WebService.addLocaleToParams(params);
            WebService.addNetworkParams(params);
            if (formattedNumber != null && !formattedNumber.isEmpty() && !formattedNumber.equals(userPhone))
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(formattedNumber)));

            String valToPut;
            for (String currKey : pendingChanges.keySet()) {
                valToPut = pendingChanges.get(currKey);
                if (valToPut == null || valToPut.isEmpty())
                    continue;

                // Values go out in the server's wording, so "romantic" is sent as "crush".
                if (valToPut.equalsIgnoreCase("romantic"))
                    valToPut = "crush";
                params.put(currKey, valToPut);
                Log.d(TAG, "key: " + currKey + " valmap: " + valToPut);
            }


            AsyncHttpClient client;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                client = CACompatActivity.getSyncHttpClient();
            } else
                client = CACompatActivity.getAsyncHttpClient2();
            String url = APIConstants.SET_USER_INFO;
            // A contact number in the request selects the contact endpoint; otherwise the user's
            // own endpoint is used.
            if (params.has("contact_number"))
                url = APIConstants.SET_CONTACT_INFO;
            client.post(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    handleFailure(finalNumber);
                    Log.d(TAG, "onFailure: " + throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d(TAG, "onSuccess: " + responseString);
                    if (responseString.equalsIgnoreCase("success")) {
                        Context context = MessagingApp.getApplication().getApplicationContext();

                        long threadId = Utils.getThreadId(context, finalNumber);
                        new ConversationPrefsHelper(context, threadId).putBoolean("failed_to_sync", false);
                        // The thread's sync-failure flag is cleared, and publish listeners are
                        // called 500 ms later on the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> completedPublish(), 500);
                    } else
                        handleFailure(finalNumber);
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    Log.d(TAG, "onFailure: " + error);
                    handleFailure(finalNumber);
                }
            });
        }
        // Every queued change is dropped here, whether or not the request succeeds; a failure is
        // only recorded as the thread's flag.
        pendingChanges = new ArrayMap<>();

        if (pendingTimestampChanges != null && pendingTimestampChanges.keySet().size() > 0) {

            RequestParams params = new RequestParams();
            params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));

            params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            // Timestamped edits are flagged as not for the user's own record.
            params.put("is_for_me", false);
            WebService.addLocationParams(params);
            WebService.addVersionToParams(params);
            WebService.addFirebaseMessagingToken(params);
            WebService.addLocaleToParams(params);

            if (formattedNumber != null && !formattedNumber.isEmpty() && !formattedNumber.equals(userPhone))
                params.put("contact_number", EncryptUtils.hashThis(CrushhUtils.formatNumberToNational(formattedNumber)));

            String valToPut;
            for (String currKey : pendingTimestampChanges.keySet()) {
                Tag t = pendingTimestampChanges.get(currKey);
                if (t == null)
                    continue;
                if (t.getBackendKeyVals() != null)
                    valToPut = t.getBackendKeyVals().second;
                else
                    valToPut = t.getDisplayTitle();
                if (valToPut == null || valToPut.isEmpty())
                    continue;

                if (valToPut.equalsIgnoreCase("romantic"))
                    valToPut = "crush";
                // Relationship keys are sent under their own label, and any other key counts as a
                // custom tag; for example, key "Gym" with title "Gym" is sent with label
                // "custom_tag" and notes "Gym".
                if (currKey.equalsIgnoreCase("relation_status") || currKey.equalsIgnoreCase("relation_status_subtype"))
                    params.put("label", currKey);
                else
                    params.put("label", "custom_tag");
                params.put("notes", valToPut);
                // timestamp is the send time, while event_timestamp is the time stored with the
                // tag.
                params.put("timestamp", System.currentTimeMillis());
                params.put("event_timestamp", t.getTimestampEvent());

                AsyncHttpClient client;
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    client = CACompatActivity.getSyncHttpClient();
                } else
                    client = CACompatActivity.getAsyncHttpClient2();

                String url = APIConstants.SET_USER_DETAILS;
                if (params.has("contact_number"))
                    url = APIConstants.SET_CONTACT_DETAILS;
                String finalNumber = formattedNumber;
                // One request is sent for each queued timestamped tag, using the params object as
                // it stands after that entry has been written into it.
                client.post(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        handleTimestampFailure(finalNumber);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (responseString.equalsIgnoreCase("success")) {
                            Context context = MessagingApp.getApplication().getApplicationContext();
                            long threadId = Utils.getThreadId(context, finalNumber);
                            new ConversationPrefsHelper(context, threadId).putBoolean("failed_to_sync_timestamp", false);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> completedPublish(), 500);
                        } else
                            handleTimestampFailure(finalNumber);
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        handleTimestampFailure(finalNumber);
                    }
                });
            }
        }
        pendingTimestampChanges = new ArrayMap<>();

        updateListeners();
    }

    /**
     * A listener that throws does not stop the others; a change to the list during the loop ends
     * it early.
     */
    private static void completedPublish() {
        try {
            if (publishListeners == null)
                return;
            for (TagDataPublishListener listener : publishListeners) {

                try {
                    listener.tagDataPublished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ConcurrentModificationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the conversation of this number as not synced, in that thread's preferences.
     */
    private static void handleFailure(String number) {
        Context context = MessagingApp.getApplication().getApplicationContext();
        long threadId = Utils.getThreadId(context, number);
        new ConversationPrefsHelper(context, threadId).putBoolean("failed_to_sync", true);
    }

    private static void handleTimestampFailure(String number) {
        Context context = MessagingApp.getApplication().getApplicationContext();
        long threadId = Utils.getThreadId(context, number);
        new ConversationPrefsHelper(context, threadId).putBoolean("failed_to_sync_timestamp", true);
    }

    /**
     * Applies queued edits to the database on a background thread. Age "redact" is stored as -1,
     * which the getters read as unset; custom tag keys are not stored here. A null or empty value
     * ends the whole loop and skips the listener post.
     */
    private static void doDbWork(Map<String, String> p, String number) {
        Set<String> keys = p.keySet();
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        for (String key : keys) {
            {
                if (p.get(key) == null || p.get(key).isEmpty())
                    return;

                if (key.equalsIgnoreCase("age")) {
                    if (p.get(key).equalsIgnoreCase("redact"))
                        db.setAge(number, -1);
                    else
                        db.setAge(number, Integer.valueOf(p.get(key)));
                } else if (!key.equalsIgnoreCase("custom_tags") && !key.equalsIgnoreCase("custom_tags_redacted"))
                    db.applyTag(key, p.get(key), number);
            }
        }
        // Listeners are notified on the main thread once the database has been written.
        new Handler(Looper.getMainLooper()).post(TagDataHandler::updateListeners);
    }

    /**
     * Calls every registered listener and ignores their exceptions; a change to the list during
     * the loop ends it early.
     */
    public static void updateListeners() {
        try {
            if (listeners == null)
                return;
            for (TagDataListener listener : listeners) {

                try {
                    listener.tagDataUpdated();
                } catch (Exception e) {
                }
            }
        } catch (ConcurrentModificationException ex) {
            return;
        }
    }

    /**
     * Age is stored as a number, with -1 meaning unset, which is returned as ""; every other key
     * is read as stored text.
     */
    public static String getValueForKey(String key, String number) {
        if (key.equalsIgnoreCase("age")) {
            int age = new ContactsDatabase(MessagingApp.getApplication()).getAge(number);
            if (age == -1)
                return "";
            return String.valueOf(age);
        } else
            return new ContactsDatabase(MessagingApp.getApplication()).getValueForKey(key, number);
    }

    /**
     * An unknown or null-mapped type gives a new empty list, so callers never get null.
     */
    public static List<Pair<String, String>> getRelationshipSubtypes(String type) {
        if (relationshipSubtypesMap != null && relationshipSubtypesMap.containsKey(type))
            return relationshipSubtypesMap.get(type);
        else
            return new ArrayList<>();
    }

    public static void addListener(TagDataListener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public static void removeListener(TagDataListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public static void addPublishListener(TagDataPublishListener listener) {
        if (publishListeners == null)
            publishListeners = new ArrayList<>();
        publishListeners.add(listener);
    }

    /**
     * Replaces both lists with empty ones rather than setting them to null.
     */
    public static void clearListeners() {
        listeners = new ArrayList<>();
        publishListeners = new ArrayList<>();
    }

    /**
     * Writes each choice into the database as (capitalised text, field, value); for example,
     * ("friend", "friend") becomes "Friend" under relation_status. Text must have at least one
     * character, or substring throws.
     */
    public static void initTags() {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        for (int i = 0; i < relationshipTypes.size(); i++) {
            List<Pair<String, String>> subtypes = relationshipSubtypesMap.get(relationshipTypes.get(i).first);
            // a relationship type may have no subtype category
            if (subtypes == null)
                continue;
            for (int k = 0; k < subtypes.size(); k++) {
                Pair<String, String> curr = subtypes.get(k);
                db.addTag(curr.second.substring(0, 1).toUpperCase() + curr.second.substring(1), "relation_status_subtype", curr.first);
            }
        }

        for (int i = 0; i < genders.size(); i++) {
            Pair<String, String> currGender = genders.get(i);
            db.addTag(currGender.second.substring(0, 1).toUpperCase() + currGender.second.substring(1), "gender", currGender.first);
        }

        for (int i = 0; i < relationshipTypes.size(); i++) {
            Pair<String, String> currRel = relationshipTypes.get(i);
            db.addTag(currRel.second.substring(0, 1).toUpperCase() + currRel.second.substring(1), "relation_status", currRel.first);
        }

    }

    /**
     * Queues the number's current database values and then calls finish, so the server is
     * rewritten from local data.
     */
    public static void republishValues(String number) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        String relation_status = db.getValueForKey("relation_status", number);
        String relation_status_subtype = "";
        // The subtype is only read when a relationship status is set, so it is "" otherwise and
        // publishValues skips it.
        if (!relation_status.isEmpty())
            relation_status_subtype = db.getValueForKey("relation_status_subtype", number);
        String gender = db.getValueForKey("gender", number);
        // An unset age (-1) becomes "", which publishValues ignores.
        String age = String.valueOf(db.getAge(number));
        if (age.equalsIgnoreCase("-1"))
            age = "";
        publishValues(new Pair<>("relation_status", relation_status));
        publishValues(new Pair<>("relation_status_subtype", relation_status_subtype));
        publishValues(new Pair<>("gender", gender));
        publishValues(new Pair<>("age", age));

        // the user's own labels are stored under thread id -10
        long threadid;
        if (number.equals(userPhone))
            threadid = -10L;
        else
            threadid = Utils.getThreadId(MessagingApp.getApplication().getApplicationContext(), number);

        // Labels are joined into one value under "custom_tags", which finish sends to the server
        // while doDbWork leaves it out of the database.
        String s = LabelToggleView.parseAllLabels(db.getLabelsForThread(threadid, false, true, true), false);
        publishValues(new Pair<>("custom_tags", s));

        finish(number);
    }

    /**
     * Queues the timestamped relationship tags and one entry per label of the number's thread,
     * then calls finish. Tags with no stored row come back null and are skipped by
     * publishTimestampValues.
     */
    public static void republishTimestampValues(String number) {
        ContactsDatabase db = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
        publishTimestampValues(new Pair<>("relation_status", db.getTimestampTagsEvent(number, "relation_status", true)));
        publishTimestampValues(new Pair<>("relation_status_subtype", db.getTimestampTagsEvent(number, "relation_status_subtype", true)));
        long threadid;
        if (number.equals(userPhone))
            threadid = -10L;
        else
            threadid = Utils.getThreadId(MessagingApp.getApplication().getApplicationContext(), number);

        List<? extends Pair<Label, ?>> labels = db.getLabelsForThread(threadid, false, true, true);
        for (Pair<Label, ?> currLab : labels)
            publishTimestampValues(new Pair<>(currLab.first.getName(), db.getTimestampTagsEvent(number, currLab.first.getName(), false)));
        finish(number);

    }

    /**
     * One parsed choice entry: value is what the server and database use, and text is what is
     * shown.
     */
    protected static class JsonTag {
        String value;
        String text;

        /**
         * Entries without an integer "tag_order" are rejected, so getTags leaves them null.
         */
        public JsonTag(JSONObject response) throws JSONException {
            // throws if the tag has no order
            response.getInt("tag_order");
            value = response.getString("tag_str_value");
            text = response.getString("tag_text");
        }


    }


}
