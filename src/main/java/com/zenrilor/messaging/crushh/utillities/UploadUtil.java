package com.zenrilor.messaging.crushh.utillities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.BuildConfig;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.MEIMessagesReceivedEvent;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.Call;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.crushh.models.Mms;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.models.Record;
import com.zenrilor.messaging.crushh.models.Sms;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Conversation;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.PersonalityAnimationStop;
import com.zenrilor.messaging.interfaces.TheoreticalResponseListener;
import com.zenrilor.messaging.service.SyncUserCustomTags;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.SciProgress;
import com.zenrilor.messaging.utils.ApiErrorUtils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the user's message log to the analysis server as a CSV file (the whole history, one
 * contact's new messages, or the stream opt-in) and makes that server's Mei calls: message stats
 * (Mei alerts stored in MeiMessagesDBHelper), the daily mood message, charging for an alert and
 * enabling the second number. It also logs the user out and holds the reaction flag codes.
 */
public class UploadUtil {

    public static String TAG = UploadUtil.class.getSimpleName();

    /**
     * Reaction flags, stored in a message's flag column. Codes 1 to 7 of a flag push map to them
     * in this order.
     */
    public static final String FLAG_LIKE = "like";
    public static final String FLAG_LOVE = "love";
    public static final String FLAG_HAHA = "haha";
    public static final String FLAG_WOW = "wow";
    public static final String FLAG_SAD = "sad";
    public static final String FLAG_ANGRY = "angry";
    public static final String FLAG_OTHER = "other";

    /**
     * The emoji shown for each flag, for example in the title of a flag notification.
     */
    public static final String FLAG_LIKE_EMOJI = "\uD83D\uDC4D";
    public static final String FLAG_LOVE_EMOJI = "\u2764\uFE0F";
    public static final String FLAG_HAHA_EMOJI = "\uD83D\uDE02";
    public static final String FLAG_WOW_EMOJI = "\uD83D\uDE2E";
    public static final String FLAG_SAD_EMOJI = "\uD83D\uDE22";
    public static final String FLAG_ANGRY_EMOJI = "\uD83D\uDE21";
    public static final String FLAG_OTHER_EMOJI = "\uD83D\uDCAC";

    /**
     * True while a Mei message request that the user asked for (no delay) runs. Only one such
     * request, or personality call, may run at a time; screens resuming meanwhile restart their
     * ball animation.
     */
    public static volatile boolean requestMeiMessageRunning = false;

    /**
     * Values of the upload_type column and form field.
     */
    private static final String UPLOAD_TYPE_FULL = "full";
    private static final String UPLOAD_TYPE_CONTACT = "contact";
    private static final String UPLOAD_TYPE_STREAM = "stream";

    /**
     * Values of the Type and source columns. The dummy row carries neither a message nor a
     * contact; it only marks the upload.
     */
    private static final String TYPE_RECEIVED = "received";
    private static final String TYPE_SENT = "sent";
    private static final String TYPE_DUMMY = "dummy";
    private static final String SOURCE_SMS = "sms";
    private static final String SOURCE_MMS = "mms";
    private static final String SOURCE_DATA_MESSAGE = "dm";
    private static final String SOURCE_DUMMY = "dummy";

    /**
     * Suffixes the app appends to bodies in the system store: imported chats get " [WhatsApp
     * Import]" or " [LINE Import]", internet messages " [Data Messaging]". They are taken off the
     * uploaded body and name its source instead.
     */
    private static final Pattern IMPORT_SUFFIX = Pattern.compile("\\s*\\[(\\w+) Import\\]\\s*$");
    private static final String DATA_MESSAGING_SUFFIX = "[Data Messaging]";

    /**
     * Address types of the MMS addr table (PduHeaders FROM and TO).
     */
    private static final int MMS_ADDRESS_FROM = 137;
    private static final int MMS_ADDRESS_TO = 151;

    /**
     * Keys in the default preferences (CrushhUtils) of the newest message date already uploaded:
     * by the whole-history upload, and per contact (followed by the contact's hash).
     */
    private static final String SP_LAST_FULL_UPLOAD = "SP_LAST_FULL_UPLOAD";
    private static final String SP_LAST_CONTACT_UPLOAD = "SP_LAST_CONTACT_UPLOAD_";

    private static final String MIME_TEXT_PLAIN = "text/plain";
    private static final String CSV_CONTENT_TYPE = "text/csv";

    private static final AtomicBoolean sUploadRunning = new AtomicBoolean(false);

    /**
     * Both listeners are usually activities, so they are held weakly and a closed screen is not
     * kept alive by a running request.
     */
    private static WeakReference<PersonalityAnimationStop> sAnimationStopListener = new WeakReference<>(null);
    private static WeakReference<ProgressListener> sProgressListener = new WeakReference<>(null);

    /**
     * Told how the whole-history upload (startUpload) goes, from a background thread. The default
     * methods show it in the upload progress views of the listener's activity (the layout
     * progressBarLayout with the SciProgress progressBar and the text sciText), so an activity
     * with those views needs to implement nothing.
     */
    public interface ProgressListener {

        /**
         * 0 when the upload starts, up to 100 when the file has been sent.
         */
        default void onUploadProgress(int percentage) {
            showUploadProgress(this, percentage, true, null);
        }

        /**
         * On failure the message says why; on success it is the server's reply.
         */
        default void onUploadFinished(boolean success, String message) {
            showUploadProgress(this, 100, false, success ? null : message);
        }
    }

    /**
     * Outcome of one CSV post; called on the thread that ran the post.
     */
    private interface UploadCallback {
        void onProgress(int percentage);

        void onSuccess(String response);

        void onFailure(String error);
    }

    public UploadUtil() {
    }

    /**
     * The listener is kept for the class, since startUpload is static; a later call replaces it.
     */
    public void setProgressListener(ProgressListener progressListener) {
        sProgressListener = new WeakReference<>(progressListener);
    }

    /**
     * The listener is told, on the main thread, each time a Mei message request the user waited
     * for (no delay) ends.
     */
    public static void setOnAnimationStopListener(PersonalityAnimationStop listener) {
        sAnimationStopListener = new WeakReference<>(listener);
    }

    /**
     * True while the hashed or the encrypted user id is still at its default (empty), so the
     * analysis server cannot tell who is asking and no request is sent.
     */
    public static boolean hasDefaultAuth() {
        return TextUtils.isEmpty(CAPreferences.getString(CAPreference.HASHED_USER_ID))
                || TextUtils.isEmpty(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
    }

    /**
     * Logs the user out locally: leaves the user's push topic and clears the login state and the
     * ids the servers know the user by (hashed and encrypted id, the stored logged-in user). The
     * reason names the caller in the log. Callers update their own screens.
     */
    public static void logout(Context context, String reason) {
        Log.d(TAG, "Logout: " + reason);
        Context appContext = context != null ? context.getApplicationContext() : MessagingApp.getApplication();

        // The topic is named after the numeric user id, which the users table still holds.
        try {
            int userId = new ContactsDatabase(appContext).getMyActiveUserID();
            if (userId > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(QuickCommonAPIs.getUserTopicID(userId));
            }
        } catch (Exception e) {
            // Push delivery may be unavailable; the local logout goes on without it.
            Log.w(TAG, "Push topic not left on logout", e);
        }

        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, false);
        CAPreferences.setBoolean(CAPreference.CRUSHH_DATA_MESSAGE_FEATURE, false);
        CAPreferences.setString(CAPreference.HASHED_USER_ID, "");
        CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, "");
        CrushhUtils.clearPreference(appContext, "SP_LOGGED_IN_USER");
    }

    /**
     * Asks the analysis server for the Mei messages (alerts) about one contact and stores them
     * under the contact (see insertMeiMessagesInDB). The listener, which may be null, gets the
     * number of messages received as text, or an error; an error about credits is given as
     * R.string.insufficient_mei_credits. noDelay asks for the messages to be shown at once rather
     * than at their delayed display time, and marks a request the user is waiting for
     * (requestMeiMessageRunning). isNationalNumber tells that the address is already in national
     * form; otherwise it is formatted to it. On the main thread the request runs asynchronously,
     * elsewhere on the calling thread; a listener is answered on the main thread.
     */
    public static void fetchMEIMessageStatsAsync(Context context, String address, boolean isNationalNumber,
                                                 boolean noDelay, IAPIResponseListener listener) throws UnsupportedEncodingException {
        final Context appContext = appContext(context);
        final String nationalNumber = toNationalNumber(address, isNationalNumber);
        final String contactHash = nationalNumber == null ? null : EncryptUtils.hashThis(nationalNumber);
        if (hasDefaultAuth() || contactHash == null) {
            if (listener != null) {
                listener.onFailure("Auth Error");
            }
            return;
        }

        String url = fillStatsUrl(APIConstants.MEI_MESSAGE_STATS_URL, noDelay)
                .replace("{addresses}", URLEncoder.encode(contactHash, "utf-8"));
        Log.d(TAG, "Fetching Mei messages for contact, no delay: " + noDelay);
        fetchMeiMessages(appContext, url, nationalNumber, noDelay, listener);
    }

    /**
     * Asks the analysis server for the user's Mei messages across all contacts and stores them
     * (see insertMeiMessagesInDB). Listener and noDelay as for fetchMEIMessageStatsAsync.
     */
    public static void fetchMEIMessageUserLevelStats(Context context, boolean noDelay, IAPIResponseListener listener) throws UnsupportedEncodingException {
        final Context appContext = appContext(context);
        if (hasDefaultAuth()) {
            if (listener != null) {
                listener.onFailure("Auth Error");
            }
            return;
        }

        String url = fillStatsUrl(APIConstants.MEI_MESSAGE_USER_LEVEL_STATS_URL, noDelay);
        Log.d(TAG, "Fetching user level Mei messages, no delay: " + noDelay);
        fetchMeiMessages(appContext, url, CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER), noDelay, listener);
    }

    /**
     * Stores Mei messages (JSON objects as the server sends them) and posts a
     * MEIMessagesReceivedEvent for each contact that got some. A message is kept under its own
     * contact_number (the contact's hash) when it has one, otherwise under the given number; the
     * user's own messages (own number or hash) are kept under the account's phone number, where
     * the inbox card reads them. Returns how many messages were stored.
     */
    public static int insertMeiMessagesInDB(Context context, String number, JSONArray meiMessages) {
        if (meiMessages == null || meiMessages.length() == 0) {
            return 0;
        }
        Context appContext = appContext(context);
        Gson gson = new Gson();
        Map<String, ArrayList<MeiMessage>> byContact = new LinkedHashMap<>();
        int stored = 0;
        for (int i = 0; i < meiMessages.length(); i++) {
            JSONObject object = meiMessages.optJSONObject(i);
            if (object == null) {
                continue;
            }
            MeiMessage meiMessage;
            try {
                meiMessage = gson.fromJson(object.toString(), MeiMessage.class);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unreadable Mei message skipped", e);
                continue;
            }
            String key = object.optString("contact_number", "");
            if (TextUtils.isEmpty(key) || "null".equals(key)) {
                key = number;
            }
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (isOwnId(key)) {
                key = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            }
            ArrayList<MeiMessage> list = byContact.get(key);
            if (list == null) {
                list = new ArrayList<>();
                byContact.put(key, list);
            }
            list.add(meiMessage);
            stored++;
        }

        MeiMessagesDBHelper helper = MeiMessagesDBHelper.getInstance(appContext);
        for (Map.Entry<String, ArrayList<MeiMessage>> entry : byContact.entrySet()) {
            helper.add(entry.getKey(), entry.getValue());
            EventBus.getDefault().post(new MEIMessagesReceivedEvent(entry.getKey()));
            Log.d(TAG, "Inserted Mei messages in DB -> " + entry.getValue().size());
        }
        return stored;
    }

    /**
     * Fetches the daily mood message (a Mei message asking the user about their mood) and stores
     * it with the user's own messages. The listener gets the reply text, or an error.
     */
    public static void fetchDailyMoodMessage(Context context, GeneralResponseListener listener) {
        final Context appContext = appContext(context);
        if (hasDefaultAuth()) {
            listener.onFailure("Auth Error");
            return;
        }
        RequestParams params = idParams();

        httpClient().get(APIConstants.MEI_DAILY_MOOD_MESSAGE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    listener.onSuccess("");
                    return;
                }
                if (response.has("error")) {
                    listener.onFailure(response.optString("error"));
                    return;
                }
                insertMeiMessagesInDB(appContext, CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER),
                        new JSONArray().put(response));
                listener.onSuccess(response.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                insertMeiMessagesInDB(appContext, CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER), response);
                listener.onSuccess(response == null ? "" : response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure(errorText(errorResponse, throwable, statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    /**
     * Fetches the next poll the server has for this user to answer and stores it for the poll
     * card (PollsDBHelper.add posts PollReceivedEvent). No poll, or an error, stores nothing.
     */
    public static void fetchPoll(Context context) {
        final Context appContext = appContext(context);
        if (hasDefaultAuth()) {
            return;
        }
        httpClient().get(APIConstants.MEI_BASE_POLL_URL, idParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null && !response.has("error")) {
                    PollsDBHelper.getInstance(appContext).add(new Gson().fromJson(response.toString(), Poll.class));
                }
            }
        });
    }

    /**
     * Fetches the custom tags the user gave their contacts, as the server keeps them, and hands
     * them to SyncUserCustomTags, which files them as labels on those contacts' threads.
     */
    public static void fetchCustomTags(Context context) {
        final Context appContext = appContext(context);
        if (hasDefaultAuth()) {
            return;
        }
        RequestParams params = idParams();

        httpClient().get(APIConstants.GET_CUSTOM_TAGS_FOR_USER, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Intent intent = new Intent(appContext, SyncUserCustomTags.class);
                intent.putExtra("custom_tags", response);
                SyncUserCustomTags.enqueueWork(appContext, intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "fetchCustomTags: " + new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    /**
     * Charges the user's credits for showing Mei alerts that were held back (delayed). The
     * listener gets the server's JSON reply, or its text when it is not JSON, or an error (the
     * reply's "error", or why the request failed).
     */
    public static void chargeForMeiAlert(TheoreticalResponseListener listener) {
        if (hasDefaultAuth()) {
            listener.onFailure("Auth Error");
            return;
        }
        RequestParams params = idParams();

        httpClient().post(APIConstants.CHARGE_CREDITS_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    listener.onSuccess("");
                } else if (response.has("error")) {
                    listener.onFailure(response.optString("error"));
                } else {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                listener.onSuccess(response == null ? "" : response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure(errorText(errorResponse, throwable, statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 2xx reply that is plain text rather than JSON is still the server's answer.
                if (statusCode >= 200 && statusCode < 300 && throwable instanceof JSONException) {
                    listener.onSuccess(responseString == null ? "" : responseString);
                } else {
                    listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
                }
            }
        });
    }

    /**
     * Tells the analysis server that the user's second number takes part in the AI features and,
     * once it answers "success", turns IS_SECOND_NUMBER_ENABLED on. The listener gets the reply,
     * or an error.
     */
    public static void enableSecondNumberOnAI(Context context, OptPollingResponseListener listener) {
        if (hasDefaultAuth()) {
            listener.onFailure("Auth Error");
            return;
        }
        RequestParams params = idParams();
        params.put("second_number_enabled", "true");

        httpClient().post(APIConstants.SET_USER_INFO, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (responseString != null && responseString.trim().equalsIgnoreCase("success")) {
                    CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, true);
                    listener.onSuccess(responseString);
                } else {
                    listener.onFailure(responseString == null ? "" : responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    /**
     * Uploads the user's message log for the stream, with one dummy row added that marks the
     * stream opt-in, so the upload registers the user even when there are no messages. With
     * readFromSystemProvider the messages come from the phone's SMS/MMS store, otherwise from the
     * app's synced database. The listener gets the server's reply, or an error to show; from the
     * main thread the work runs in the background and the listener is called on the main thread,
     * from any other thread everything runs on the calling thread.
     */
    public static void uploadAndInsertDummySms(Context context, OptPollingResponseListener listener, boolean readFromSystemProvider) {
        final Context appContext = appContext(context);
        final Handler callerHandler = callerHandler();
        if (hasDefaultAuth()) {
            deliver(callerHandler, () -> listener.onFailure(appContext.getString(R.string.login_to_get_intelligence)));
            return;
        }

        runInBackground(() -> {
            List<Record> records = new ArrayList<>();
            if (readFromSystemProvider) {
                readSystemMessages(appContext, 0, null, UPLOAD_TYPE_STREAM, records);
            } else {
                readDataSourceMessages(appContext, 0, null, UPLOAD_TYPE_STREAM, records);
            }
            records.add(dummyRecord(UPLOAD_TYPE_STREAM));

            postCsv(appContext, records, UPLOAD_TYPE_STREAM, null, new UploadCallback() {
                @Override
                public void onProgress(int percentage) {
                }

                @Override
                public void onSuccess(String response) {
                    deliver(callerHandler, () -> listener.onSuccess(response));
                }

                @Override
                public void onFailure(String error) {
                    deliver(callerHandler, () -> listener.onFailure(error));
                }
            });
        });
    }

    /**
     * Uploads the whole message history once, for the AI features; on success
     * IS_WHOLE_DATABASE_UPLOADED_ONCE is set. The progress listener (setProgressListener) follows
     * it. A call while an upload runs does nothing.
     */
    public static void startUpload(Context context) {
        final Context appContext = appContext(context);
        if (!sUploadRunning.compareAndSet(false, true)) {
            Log.d(TAG, "Upload already running");
            return;
        }
        notifyProgress(0);

        runInBackground(() -> {
            try {
                if (hasDefaultAuth()) {
                    notifyFinished(false, appContext.getString(R.string.login_to_get_intelligence));
                    return;
                }
                List<Record> records = new ArrayList<>();
                if (canReadSystemMessages(appContext)) {
                    readSystemMessages(appContext, 0, null, UPLOAD_TYPE_FULL, records);
                } else if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    readDataSourceMessages(appContext, 0, null, UPLOAD_TYPE_FULL, records);
                } else {
                    notifyFinished(false, appContext.getString(R.string.read_sms_permission));
                    return;
                }
                // Reading is the first tenth of the bar; sending the file is the rest.
                notifyProgress(10);
                final long newest = newestTimestamp(records);

                postCsv(appContext, records, UPLOAD_TYPE_FULL, null, new UploadCallback() {
                    @Override
                    public void onProgress(int percentage) {
                        notifyProgress(10 + percentage * 90 / 100);
                    }

                    @Override
                    public void onSuccess(String response) {
                        CrushhUtils.writeToPreferences(appContext, SP_LAST_FULL_UPLOAD,
                                newest > 0 ? newest : System.currentTimeMillis());
                        CAPreferences.setBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE, true);
                        notifyFinished(true, response);
                    }

                    @Override
                    public void onFailure(String error) {
                        notifyFinished(false, error);
                    }
                });
            } finally {
                sUploadRunning.set(false);
            }
        });
    }

    /**
     * Uploads one contact's messages not uploaded yet, then fetches the contact's Mei messages
     * into the database. isContactSavedInDb marks a contact whose chat history was just imported
     * into the message store (WhatsApp, LINE): then all of the contact's messages are uploaded.
     * Runs on the calling thread, which must not be the main thread.
     */
    public void uploadCsvFileAndDumpStatsInDB(Context context, String formattedNumber, boolean isContactSavedInDb) {
        final Context appContext = appContext(context);
        final String nationalNumber = toNationalNumber(formattedNumber, false);
        final String contactHash = nationalNumber == null ? null : EncryptUtils.hashThis(nationalNumber);
        if (hasDefaultAuth() || contactHash == null) {
            return;
        }

        final String contactKey = SP_LAST_CONTACT_UPLOAD + contactHash;
        long since = isContactSavedInDb ? 0
                : Math.max(CrushhUtils.getLongPreferences(appContext, contactKey),
                CrushhUtils.getLongPreferences(appContext, SP_LAST_FULL_UPLOAD));

        List<Record> records = new ArrayList<>();
        if (canReadSystemMessages(appContext)) {
            readSystemMessages(appContext, since, formattedNumber, UPLOAD_TYPE_CONTACT, records);
        } else if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            readDataSourceMessages(appContext, since, formattedNumber, UPLOAD_TYPE_CONTACT, records);
        }

        // Nothing new to send leaves the server as up to date as a successful upload does.
        final boolean[] serverUpToDate = {records.isEmpty()};
        if (!records.isEmpty()) {
            final long newest = newestTimestamp(records);
            postCsv(appContext, records, UPLOAD_TYPE_CONTACT, contactHash, new UploadCallback() {
                @Override
                public void onProgress(int percentage) {
                }

                @Override
                public void onSuccess(String response) {
                    CrushhUtils.writeToPreferences(appContext, contactKey, newest);
                    serverUpToDate[0] = true;
                }

                @Override
                public void onFailure(String error) {
                    Log.d(TAG, "Contact upload failed: " + error);
                }
            });
        }

        // The stats are fetched once the server holds the contact's messages.
        if (serverUpToDate[0]) {
            try {
                fetchMEIMessageStatsAsync(appContext, nationalNumber, true, false, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- Mei message requests ----

    private static String fillStatsUrl(String template, boolean noDelay) throws UnsupportedEncodingException {
        return template.replace("{my_phone_no}", CAPreferences.getString(CAPreference.HASHED_USER_ID))
                .replace("{build_type}", BuildConfig.BUILD_TYPE)
                .replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8"))
                .replace("{tag_no_delay}", String.valueOf(noDelay));
    }

    /**
     * The reply is a JSON array of Mei messages, a single message object, or an object with
     * "error".
     */
    private static void fetchMeiMessages(Context appContext, String url, String number, boolean noDelay,
                                         IAPIResponseListener listener) {
        if (listener != null && Looper.myLooper() != Looper.getMainLooper()) {
            // The listeners (the screens') change views: the request is made from the main thread, which takes the answer.
            new Handler(Looper.getMainLooper()).post(() -> fetchMeiMessages(appContext, url, number, noDelay, listener));
            return;
        }
        if (noDelay) {
            requestMeiMessageRunning = true;
        }
        httpClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                int count = insertMeiMessagesInDB(appContext, number, response);
                finishMeiRequest(noDelay);
                if (listener != null) {
                    listener.onSuccess(String.valueOf(count));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null && response.has("error")) {
                    String error = meiErrorText(appContext, response.optString("error"));
                    Log.d(TAG, "Mei messages error -> " + error);
                    finishMeiRequest(noDelay);
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                    return;
                }
                int count = 0;
                if (response != null && response.has("mei_message_id")) {
                    count = insertMeiMessagesInDB(appContext, number, new JSONArray().put(response));
                }
                finishMeiRequest(noDelay);
                if (listener != null) {
                    listener.onSuccess(String.valueOf(count));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String error = errorResponse != null && errorResponse.has("error")
                        ? meiErrorText(appContext, errorResponse.optString("error"))
                        : new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                finishMeiRequest(noDelay);
                if (listener != null) {
                    listener.onFailure(error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                finishMeiRequest(noDelay);
                if (listener != null) {
                    listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                finishMeiRequest(noDelay);
                if (listener != null) {
                    listener.onFailure(new ApiErrorUtils().getErrorMessage(throwable, statusCode));
                }
            }
        });
    }

    /**
     * Errors about credits become the app's own insufficient-credits text, which screens compare
     * against to offer more credits.
     */
    private static String meiErrorText(Context context, String error) {
        if (error != null && error.toLowerCase().contains("credit")) {
            return context.getString(R.string.insufficient_mei_credits);
        }
        return error == null ? "" : error;
    }

    /**
     * A request the user waited for (no delay) ends the ball animation it started; background
     * fetches leave the ball alone.
     */
    private static void finishMeiRequest(boolean noDelay) {
        if (!noDelay) {
            return;
        }
        requestMeiMessageRunning = false;
        PersonalityAnimationStop listener = sAnimationStopListener.get();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onPersonalityFinished);
        }
    }

    private static boolean isOwnId(String key) {
        String ownHash = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        String ownNational = CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER);
        String account = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        return (!TextUtils.isEmpty(ownHash) && key.equalsIgnoreCase(ownHash))
                || (!TextUtils.isEmpty(ownNational) && key.equals(ownNational))
                || key.equals(account);
    }

    // ---- Reading the messages ----

    private static boolean canReadSystemMessages(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Adds the received and sent SMS and MMS of the phone's store dated after since (ms), only
     * those with the given number when it is not null. Group MMS are left out.
     */
    private static void readSystemMessages(Context context, long since, String onlyNumber, String uploadType,
                                           List<Record> records) {
        Map<String, String> names = new HashMap<>();
        String[] smsProjection = {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE};
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, smsProjection,
                Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(since)}, Telephony.Sms.DATE + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                int type = cursor.getInt(4);
                String direction = type == Telephony.Sms.MESSAGE_TYPE_INBOX ? TYPE_RECEIVED
                        : type == Telephony.Sms.MESSAGE_TYPE_SENT ? TYPE_SENT : null;
                String address = cursor.getString(1);
                if (direction == null || TextUtils.isEmpty(address)
                        || (onlyNumber != null && !PhoneNumberUtils.compare(address, onlyNumber))) {
                    continue;
                }
                String body = cursor.getString(2);
                addRecord(context, records, names, cursor.getLong(3), address, direction, body, SOURCE_SMS,
                        uploadType, cursor.getString(0), "", 0);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "SMS not readable", e);
        }

        String[] mmsProjection = {Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX};
        try (Cursor cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, mmsProjection,
                Telephony.Mms.DATE + " > ?", new String[]{String.valueOf(since / 1000)}, Telephony.Mms.DATE + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                int box = cursor.getInt(2);
                String direction = box == Telephony.Mms.MESSAGE_BOX_INBOX ? TYPE_RECEIVED
                        : box == Telephony.Mms.MESSAGE_BOX_SENT ? TYPE_SENT : null;
                if (direction == null) {
                    continue;
                }
                String mmsId = cursor.getString(0);
                List<String> addresses = mmsAddresses(context, mmsId,
                        TYPE_RECEIVED.equals(direction) ? MMS_ADDRESS_FROM : MMS_ADDRESS_TO);
                if (addresses.size() != 1) {
                    continue;
                }
                String address = addresses.get(0);
                if (onlyNumber != null && !PhoneNumberUtils.compare(address, onlyNumber)) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                int images = 0;
                try (Cursor parts = context.getContentResolver().query(Uri.parse("content://mms/part"),
                        new String[]{Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT},
                        Telephony.Mms.Part.MSG_ID + " = ?", new String[]{mmsId}, null)) {
                    while (parts != null && parts.moveToNext()) {
                        String contentType = parts.getString(0);
                        if (MIME_TEXT_PLAIN.equals(contentType) && parts.getString(1) != null) {
                            if (text.length() > 0) {
                                text.append(' ');
                            }
                            text.append(parts.getString(1));
                        } else if (contentType != null && contentType.startsWith("image/")) {
                            images++;
                        }
                    }
                }
                // The MMS date is in seconds.
                addRecord(context, records, names, cursor.getLong(1) * 1000, address, direction, text.toString(),
                        SOURCE_MMS, uploadType, mmsId, "", images);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "MMS not readable", e);
        }
    }

    /**
     * The addresses of one MMS of the given addr type, without the placeholder the provider keeps
     * for the user's own number.
     */
    private static List<String> mmsAddresses(Context context, String mmsId, int addressType) {
        List<String> addresses = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/" + mmsId + "/addr"),
                new String[]{Telephony.Mms.Addr.ADDRESS}, Telephony.Mms.Addr.TYPE + " = ?",
                new String[]{String.valueOf(addressType)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (!TextUtils.isEmpty(address) && !"insert-address-token".equals(address)) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    /**
     * Adds the received and sent messages of the app's database dated after since (ms), only those
     * with the given number when it is not null: text as the body, an image as an MMS with one
     * image. Messages the user sent to a group are left out.
     */
    private static void readDataSourceMessages(Context context, long since, String onlyNumber, String uploadType,
                                               List<Record> records) {
        Map<String, String> names = new HashMap<>();
        Map<Long, Conversation> conversations = new HashMap<>();
        List<Message> messages = DataSource.INSTANCE.getNumberOfMessages(context, Integer.MAX_VALUE);
        for (Message message : messages) {
            if (message.getTimestamp() <= since) {
                continue;
            }
            String direction;
            String address;
            if (!message.isMe()) {
                direction = TYPE_RECEIVED;
                address = message.getFromNumber();
            } else if (message.getType() == Message.TYPE_SENT || message.getType() == Message.TYPE_DELIVERED) {
                direction = TYPE_SENT;
                Conversation conversation = conversations.get(message.getConversationId());
                if (conversation == null && !conversations.containsKey(message.getConversationId())) {
                    conversation = DataSource.INSTANCE.getConversation(context, message.getConversationId());
                    conversations.put(message.getConversationId(), conversation);
                }
                address = conversation == null || conversation.isGroup() ? null : conversation.getPhoneNumbers();
            } else {
                continue;
            }
            if (TextUtils.isEmpty(address) || (onlyNumber != null && !PhoneNumberUtils.compare(address, onlyNumber))) {
                continue;
            }

            String mimeType = message.getMimeType();
            String body;
            int images;
            if (mimeType == null || MIME_TEXT_PLAIN.equals(mimeType)) {
                body = message.getData();
                images = 0;
            } else if (mimeType.startsWith("image/")) {
                body = "";
                images = 1;
            } else {
                continue;
            }
            String source = TextUtils.isEmpty(message.getMessageType()) ? SOURCE_SMS : message.getMessageType();
            addRecord(context, records, names, message.getTimestamp(), address, direction, body, source, uploadType,
                    String.valueOf(message.getId()), message.getFlag() == null ? "" : message.getFlag(), images);
        }
    }

    /**
     * Makes the row of one message. The contact is hashed from the national form of its number,
     * as the server hashes contact numbers; the name is sent only for saved contacts.
     */
    private static void addRecord(Context context, List<Record> records, Map<String, String> names, long timestamp,
                                  String address, String direction, String body, String source, String uploadType,
                                  String localId, String flag, int images) {
        String text = body == null ? "" : body;
        Matcher importMatcher = IMPORT_SUFFIX.matcher(text);
        if (importMatcher.find()) {
            source = importMatcher.group(1).toLowerCase();
            text = text.substring(0, importMatcher.start());
        } else if (text.trim().endsWith(DATA_MESSAGING_SUFFIX)) {
            source = SOURCE_DATA_MESSAGE;
            text = text.substring(0, text.lastIndexOf(DATA_MESSAGING_SUFFIX)).trim();
        }

        String nationalNumber = toNationalNumber(address, false);
        records.add(new Record(new Call(), new Sms(), new Mms(images), timestamp,
                nationalNumber == null ? address : nationalNumber, nameOf(context, address, names), direction, text,
                source, uploadType, localId, flag, "", address));
    }

    private static String nameOf(Context context, String address, Map<String, String> names) {
        String name = names.get(address);
        if (name == null) {
            name = "";
            if (Contact.isInitialized()) {
                Contact contact = Contact.get(address, false, true);
                if (contact != null && contact.existsInDatabase()) {
                    name = contact.getName();
                }
            }
            names.put(address, name);
        }
        return name;
    }

    /**
     * The row that stands for no message: the user's own number, no name and no body.
     */
    private static Record dummyRecord(String uploadType) {
        return new Record(new Call(), new Sms(), new Mms(0), System.currentTimeMillis(),
                CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER), "", TYPE_DUMMY, "", SOURCE_DUMMY,
                uploadType, "0", "", "", CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
    }

    private static long newestTimestamp(List<Record> records) {
        long newest = 0;
        for (Record record : records) {
            newest = Math.max(newest, record.getDate().getTime());
        }
        return newest;
    }

    // ---- Sending the file ----

    /**
     * Writes the rows, oldest first, under Record's header line to a CSV file in the cache and
     * posts it (multipart, csv_file) with the user's ids, the upload type and, for one contact,
     * its hash. A reply with "error" counts as a failure. Runs on the calling thread, which must
     * not be the main thread; the file is deleted afterwards.
     */
    @SuppressWarnings("unchecked")
    private static void postCsv(Context context, List<Record> records, String uploadType, String contactHash,
                                UploadCallback callback) {
        Collections.sort(records);
        File file = new File(context.getCacheDir(), "messages_" + uploadType + "_" + System.currentTimeMillis() + ".csv");
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            writer.write(Record.getHeaders());
            for (Record record : records) {
                writer.newLine();
                writer.write(record.toString());
            }
        } catch (IOException e) {
            Log.e(TAG, "Upload file not written", e);
            file.delete();
            callback.onFailure(context.getString(R.string.unexpected_error));
            return;
        }

        RequestParams params = idParams();
        params.put("upload_type", uploadType);
        if (contactHash != null) {
            params.put("contact_number", contactHash);
        }
        try {
            params.put("csv_file", file, CSV_CONTENT_TYPE);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Upload file missing", e);
            callback.onFailure(context.getString(R.string.unexpected_error));
            return;
        }

        Log.d(TAG, "Uploading " + records.size() + " rows, " + uploadType);
        prepareLooper();
        CACompatActivity.getSyncHttpClient3().post(APIConstants.UPLOAD_URL, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    callback.onProgress((int) Math.min(100, bytesWritten * 100 / totalSize));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String response = responseString == null ? "" : responseString;
                String error = replyError(response);
                if (error != null) {
                    Log.d(TAG, "Upload refused -> " + error);
                    callback.onFailure(error);
                } else {
                    Log.d(TAG, "Upload done -> " + uploadType);
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String error = responseString == null ? null : replyError(responseString);
                callback.onFailure(error != null ? error : new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                file.delete();
            }
        });
    }

    /**
     * The "error" of a JSON object reply, or null when the reply is no such object.
     */
    private static String replyError(String response) {
        if (!response.contains("\"error\"")) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(response);
            return object.has("error") ? object.optString("error") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- Helpers ----

    /** The ids the analysis server knows the user by (hashed and encrypted), which each call carries. */
    private static RequestParams idParams() {
        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        return params;
    }

    private static Context appContext(Context context) {
        return context != null ? context.getApplicationContext() : MessagingApp.getApplication();
    }

    /**
     * The national form of the number without separators, or the number itself stripped when it
     * has no national form (short codes, names); null for an empty number.
     */
    private static String toNationalNumber(String number, boolean isNationalNumber) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String stripped = PhoneNumberUtils.stripSeparators(number);
        if (isNationalNumber) {
            return TextUtils.isEmpty(stripped) ? number : stripped;
        }
        String national = CrushhUtils.formatNumberToNational(number);
        if (!TextUtils.isEmpty(national)) {
            return national;
        }
        return TextUtils.isEmpty(stripped) ? number : stripped;
    }

    /**
     * Off the main thread the blocking client runs the request on the calling thread; on the main
     * thread the async client calls back there.
     */
    private static AsyncHttpClient httpClient() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return CACompatActivity.getAsyncHttpClient2();
        }
        // The blocking client's getter prepares the looper its reply handlers need.
        return CACompatActivity.getSyncHttpClient2();
    }

    /**
     * The HTTP library's reply handlers can only be made on a thread with a looper; a sync client
     * answers on the calling thread, so the looper is never run.
     */
    private static void prepareLooper() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    private static String errorText(JSONObject errorResponse, Throwable throwable, int statusCode) {
        if (errorResponse != null && errorResponse.has("error")) {
            return errorResponse.optString("error");
        }
        return new ApiErrorUtils().getErrorMessage(throwable, statusCode);
    }

    /**
     * A handler for the main thread when called there, so results go back to it; null elsewhere.
     */
    private static Handler callerHandler() {
        return Looper.myLooper() == Looper.getMainLooper() ? new Handler(Looper.getMainLooper()) : null;
    }

    private static void deliver(Handler handler, Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Work started on the main thread goes to the app's executor; elsewhere it runs at once.
     */
    private static void runInBackground(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MessagingApp.getApplication().mExecutor.execute(work);
        } else {
            work.run();
        }
    }

    private static void notifyProgress(int percentage) {
        ProgressListener listener = sProgressListener.get();
        if (listener != null) {
            listener.onUploadProgress(percentage);
        }
    }

    private static void notifyFinished(boolean success, String message) {
        ProgressListener listener = sProgressListener.get();
        if (listener != null) {
            listener.onUploadFinished(success, message);
        }
    }

    /**
     * Shows or hides the upload progress views of the listener's activity; a failure message is
     * shown as a toast. Listeners that are no activity show nothing.
     */
    private static void showUploadProgress(Object listener, int percentage, boolean visible, String failure) {
        if (!(listener instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) listener;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            View layout = activity.findViewById(R.id.progressBarLayout);
            if (layout != null) {
                layout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            View bar = activity.findViewById(R.id.progressBar);
            if (bar instanceof SciProgress) {
                ((SciProgress) bar).setProgress(percentage, true);
            }
            View text = activity.findViewById(R.id.sciText);
            if (text instanceof TextView) {
                ((TextView) text).setText(activity.getString(R.string.uploading_messages_progress, percentage));
            }
            if (!TextUtils.isEmpty(failure)) {
                Toast.makeText(activity, failure, Toast.LENGTH_LONG).show();
            }
        });
    }
}
