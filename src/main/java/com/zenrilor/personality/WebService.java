package com.zenrilor.personality;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.Call;
import com.zenrilor.messaging.crushh.models.Mms;
import com.zenrilor.messaging.crushh.models.Record;
import com.zenrilor.messaging.crushh.models.Sms;
import com.zenrilor.messaging.crushh.services.UploadAndStatsService;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.PersonalityAnimationStop;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.delete_account.DeleteAccountActivity;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.poll.models.PollDiscussionsItem;
import com.zenrilor.poll.models.PollDiscussionsItems;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the analysis server that have no constant in APIConstants: polls and poll chats,
 * personality profiles, credits, account state, feedback and the user's message upload. It also
 * adds the device's common fields (location, version, push token, locale, network) to requests of
 * the other analysis calls. The user is identified by the hashed and the encrypted user id, as in
 * every analysis call.
 */
public class WebService {

    private static final String TAG = WebService.class.getSimpleName();

    /**
     * The same host choice as APIConstants, read once when the class loads, so a later change of
     * IS_AWS_USER does not change these URLs. The application must exist before first use.
     */
    private static final String BASE_URL = (
            CAPreferences.getBoolean(CAPreference.IS_AWS_USER) ?
                    MessagingApp.getApplication().getString(R.string.domain) :
                    MessagingApp.getApplication().getString(R.string.domain_do)
    ) + "/api/sms_log/";

    // Polls and poll chats, read and sent by the poll screens themselves
    public static final String GET_POLL_LIST_FOR_USER = BASE_URL + "get_poll_list_for_user";
    public static final String GET_POLL_RESULTS = BASE_URL + "get_poll_results";
    public static final String GET_POLL_MODERATION = BASE_URL + "get_poll_moderation";
    public static final String SET_POLL_MODERATION = BASE_URL + "set_poll_moderation";
    public static final String GET_POLL_TWEET = BASE_URL + "get_poll_tweet";
    public static final String CREATE_POLL = BASE_URL + "create_poll";
    public static final String SET_WINNERS = BASE_URL + "set_winners";
    public static final String INITIATE_POLL_FOLLOW_ON_DISCUSSION = BASE_URL + "initiate_poll_follow_on_discussion";
    public static final String GET_FOLLOW_ON_DISCUSSIONS_POLL_LIST_FOR_USER = BASE_URL + "get_follow_on_discussions_poll_list_for_user";

    public static final String REDEEM_CODE = BASE_URL + "redeem_code";

    // Calls made from this class only
    private static final String UPDATE_USER_STATE = BASE_URL + "update_user_state";
    private static final String OPT_INTO_POLLING = BASE_URL + "opt_into_polling";
    private static final String OPT_INTO_POLLING_LOCATION = BASE_URL + "opt_into_polling_location";
    private static final String CHANGE_FOLLOW_DISCUSSION_STATUS = BASE_URL + "change_follow_discussion_status";
    private static final String CHARGE_FOR_FOLLOW_CONVERSATION = BASE_URL + "charge_for_follow_conversation";
    private static final String ADJUST_CREDITS = BASE_URL + "adjust_credits";
    private static final String GET_USER_PERSONALITY = BASE_URL + "get_user_personality";
    private static final String GET_CONTACT_PERSONALITY = BASE_URL + "get_contact_personality";
    private static final String SET_USER_PERSONALITY = BASE_URL + "set_user_personality";
    private static final String SET_CONTACT_PERSONALITY = BASE_URL + "set_contact_personality";
    private static final String UPLOAD_BACKGROUND_DATA = BASE_URL + "upload_background_data";
    private static final String SEND_FEEDBACK = BASE_URL + "send_feedback";
    private static final String DELETE_ACCOUNT = BASE_URL + "delete_account";

    /**
     * An "error" text holding these words (any case) means the server has no data for the
     * contact yet.
     */
    private static final String CONTACT_NOT_FOUND = "not found";

    /**
     * The date (ms) of the newest message the server has from the whole-history upload, in the
     * preferences CrushhUtils keeps. forceUserUpload sends what came after it and moves it on.
     */
    private static final String LAST_FULL_UPLOAD = "SP_LAST_FULL_UPLOAD";

    /**
     * The message log as UploadUtil sends it: upload type, Type and source values of its rows.
     */
    private static final String UPLOAD_TYPE_FULL = "full";
    private static final String TYPE_RECEIVED = "received";
    private static final String TYPE_SENT = "sent";
    private static final String SOURCE_SMS = "sms";

    /**
     * Rows this class writes to the personality table are contacts' profiles; the user's own one is
     * kept in PERSONALITY_DATA.
     */
    private static final int PERSONALITY_TYPE_CONTACT = 1;

    /**
     * True while a personality request runs. Screens refuse to start a second one meanwhile.
     */
    public static boolean isPersonalityCallRunning = false;

    /**
     * While false, a contact the server does not know yet is uploaded at once.
     */
    public static boolean CONTACT_UPLOADED_OPTIONAL = false;

    private static WebService sInstance;

    // Held weakly, so the shared instance never keeps a finished screen alive.
    private WeakReference<Context> mContext = new WeakReference<>(null);
    private WeakReference<PersonalityAnimationStop> mAnimationStopListener = new WeakReference<>(null);

    private RequestHandle mPersonalityUpload;

    private WebService() {
    }

    public static synchronized WebService getInstance() {
        if (sInstance == null) {
            sInstance = new WebService();
        }
        return sInstance;
    }

    /**
     * The screen that gets the results of deleteAccount and UploadPersonalityFile. A later call
     * replaces it.
     */
    public void init(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Told when a personality request ends, whatever its outcome, so the ball's lines can stop.
     */
    public void setOnAnimationStopListener(PersonalityAnimationStop listener) {
        mAnimationStopListener = new WeakReference<>(listener);
    }

    // ---- Common request fields ----

    public static void addLocationParams(RequestParams params) {
        params.put("latitude", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_LATITUDE));
        params.put("longitude", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_LONGITUDE));
        params.put("city", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_CITY));
        params.put("state", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_STATE));
        params.put("country", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_COUNTRY));
        params.put("postal_code", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_POSTAL_CODE));
    }

    /**
     * The analysis server's form of the version: the version name without its periods, so
     * "3.2.1" is sent as "321".
     */
    public static void addVersionToParams(RequestParams params) {
        addVersion(MessagingApp.getApplication(), params, false);
    }

    /**
     * The messaging API's form of the version: the version name as is, e.g. "3.2.1".
     */
    public static void addVersionToParamsWithPeriods(RequestParams params) {
        addVersion(MessagingApp.getApplication(), params, true);
    }

    /**
     * The push token is sent only when one is stored.
     */
    public static void addFirebaseMessagingToken(RequestParams params) {
        String token = MessagingApp.getApplication().getSharedPreferences(QuickCommonAPIs.PREFS_NAME,
                Context.MODE_PRIVATE).getString("fcm_token", "");
        if (token != null && !token.isEmpty()) {
            params.put("firebase_token", token);
        }
    }

    /**
     * For example "en_US".
     */
    public static void addLocaleToParams(RequestParams params) {
        params.put("locale", Locale.getDefault().toString());
    }

    /**
     * The kind of the active network ("wifi", "mobile", "other" or "none") and the carrier's name.
     */
    public static void addNetworkParams(RequestParams params) {
        Context context = MessagingApp.getApplication();
        String networkType = "none";
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (connectivityManager != null) {
                NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkType = "wifi";
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        networkType = "mobile";
                    } else {
                        networkType = "other";
                    }
                }
            }
        } catch (SecurityException e) {
            // Without the network state permission the kind stays unknown.
            Log.w(TAG, "Network state not readable", e);
        }
        params.put("network_type", networkType);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            params.put("network_operator", telephonyManager.getNetworkOperatorName());
        }
    }

    private static void addVersion(Context context, RequestParams params, boolean withPeriods) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Version not readable", e);
        }
        if (version == null) {
            return;
        }
        if (withPeriods) {
            params.put("appVersion", version);
        } else {
            params.put("app_version", version.replace(".", ""));
        }
    }

    /**
     * Location, version, push token and locale, as the other analysis calls send them.
     */
    private static void addDeviceParams(Context context, RequestParams params) {
        addLocationParams(params);
        addVersion(context, params, false);
        addFirebaseMessagingToken(params);
        addLocaleToParams(params);
    }

    private static RequestParams newUserParams() {
        RequestParams params = new RequestParams();
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        return params;
    }

    /**
     * Off the main thread the sync client runs the request on the calling thread, so the
     * callbacks fire before the call returns. On the main thread the async client is used.
     */
    private static AsyncHttpClient getClient() {
        return Looper.myLooper() != Looper.getMainLooper() ?
                CACompatActivity.getSyncHttpClient2() : CACompatActivity.getAsyncHttpClient2();
    }

    /**
     * The "error" text of a JSON object reply, or null for any other reply.
     */
    private static String getError(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(response);
            return object.has("error") ? object.optString("error") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * Passes the reply text on. With errorFails, a reply carrying "error" goes to onFailure with
     * that text. A failed request gives the server's "error" when it sent one, otherwise the
     * message of ApiErrorUtils.
     */
    private static TextHttpResponseHandler replyHandler(final String call, final boolean errorFails,
                                                        final OptPollingResponseListener listener) {
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, call + " -> Success");
                String error = errorFails ? getError(responseString) : null;
                if (error != null) {
                    listener.onFailure(error);
                } else {
                    listener.onSuccess(nonNull(responseString));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String error = getError(responseString);
                if (error == null) {
                    error = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                }
                Log.d(TAG, call + " -> Fail -> " + error);
                listener.onFailure(nonNull(error));
            }
        };
    }

    // ---- Account state and polling ----

    /**
     * Sends the four feature flags in this order: chat, opted into polling, AI, opted into
     * automatic accreditation (poll chats). The listener gets the reply text, or the error.
     */
    public static void updateUserState(Context context, boolean chat, boolean optedIntoPolling, boolean ai,
                                       boolean optedIntoAutoAccredit, OptPollingResponseListener listener) {
        RequestParams params = newUserParams();
        addDeviceParams(context, params);
        params.put("chat_enabled", String.valueOf(chat));
        params.put("opted_into_polling", String.valueOf(optedIntoPolling));
        params.put("ai_enabled", String.valueOf(ai));
        params.put("opted_into_auto_accredit", String.valueOf(optedIntoAutoAccredit));
        getClient().post(UPDATE_USER_STATE, params, replyHandler("updateUserState", true, listener));
    }

    /**
     * Opts the user into or out of answering polls. Stored flags are left to the caller.
     */
    public static void optIntoPolling(Context context, boolean optIn, OptPollingResponseListener listener) {
        RequestParams params = newUserParams();
        addDeviceParams(context, params);
        params.put("opt_in", String.valueOf(optIn));
        getClient().post(OPT_INTO_POLLING, params, replyHandler("optIntoPolling", true, listener));
    }

    /**
     * Opts into or out of polls targeted by location. The last stored location goes with it, so
     * turning off sends the cleared location.
     */
    public static void optIntoPollingLocation(Context context, boolean optIn, OptPollingResponseListener listener) {
        RequestParams params = newUserParams();
        addDeviceParams(context, params);
        params.put("opt_in", String.valueOf(optIn));
        getClient().post(OPT_INTO_POLLING_LOCATION, params, replyHandler("optIntoPollingLocation", true, listener));
    }

    /**
     * The theme background the user chose ("enhanced", "dark", ...). The reply is only logged.
     */
    public static void uploadBackgroundData(String background) {
        RequestParams params = newUserParams();
        addDeviceParams(MessagingApp.getApplication(), params);
        params.put("background", background);
        getClient().post(UPLOAD_BACKGROUND_DATA, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "uploadBackgroundData -> Success " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "uploadBackgroundData -> Fail -> " + new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    public static void sendFeedback(String feedback, final PersonalityResponseListener listener) {
        RequestParams params = newUserParams();
        addDeviceParams(MessagingApp.getApplication(), params);
        params.put("feedback", feedback);
        getClient().post(SEND_FEEDBACK, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String error = getError(responseString);
                if (error != null) {
                    listener.onFailure(error);
                } else {
                    listener.onSuccess(nonNull(responseString));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String error = getError(responseString);
                listener.onFailure(error != null ? error : new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    /**
     * Deletes the user's analysis account. The screen given to init is told the outcome when it
     * is the delete-account screen.
     */
    public void deleteAccount() {
        RequestParams params = newUserParams();
        getClient().post(DELETE_ACCOUNT, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String error = getError(responseString);
                Log.d(TAG, "deleteAccount -> Success " + (error == null ? "" : error));
                Context context = mContext.get();
                if (!(context instanceof DeleteAccountActivity)) {
                    return;
                }
                if (error != null) {
                    ((DeleteAccountActivity) context).onDeleteFailed(error);
                } else {
                    ((DeleteAccountActivity) context).onDeleteSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String error = getError(responseString);
                if (error == null) {
                    error = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                }
                Log.d(TAG, "deleteAccount -> Fail -> " + error);
                Context context = mContext.get();
                if (context instanceof DeleteAccountActivity) {
                    ((DeleteAccountActivity) context).onDeleteFailed(error);
                }
            }
        });
    }

    // ---- Credits ----

    /**
     * Adds the amount to the user's balance, or takes it off when negative (for example -200 for
     * the ad-free redeem). A reply with "error" (such as too few credits) is a failure.
     */
    public static void adjustCredits(double amount, OptPollingResponseListener listener) {
        RequestParams params = newUserParams();
        params.put("amount", String.valueOf(amount));
        getClient().post(ADJUST_CREDITS, params, replyHandler("adjustCredits", true, listener));
    }

    /**
     * Charges the answer in a poll chat, for the given side of the chat ("creator" or
     * "recipient").
     */
    public static void chargeForFollowConversation(String participationType, OptPollingResponseListener listener) {
        RequestParams params = newUserParams();
        params.put("creator_or_recipient", participationType);
        getClient().post(CHARGE_FOR_FOLLOW_CONVERSATION, params, replyHandler("chargeForFollowConversation", true, listener));
    }

    // ---- Poll chats ----

    /**
     * Approves or rejects a chat request of a poll ("approve" or "reject"). The listener gets the
     * reply text as it is, {"status", "message"} or {"error"}, and reads it itself.
     */
    public static void changeFollowDiscussionStatus(PollDiscussionsItem item, String decision,
                                                    OptPollingResponseListener listener) {
        RequestParams params = newUserParams();
        params.put("poll_id", String.valueOf(item.getPollId()));
        params.put("decision", decision);
        params.put("creator_or_recipient", item.getParticipationType());
        params.put("recipient_user_id", item.getRecipientUserId());
        params.put("creator_user_id", item.getCreatorUserId());
        getClient().post(CHANGE_FOLLOW_DISCUSSION_STATUS, params,
                replyHandler("changeFollowDiscussionStatus", false, listener));
    }

    /**
     * Fetches the user's poll chats and stores each with the thread of its other party, so a poll
     * chat thread can be matched to its poll. Other parties not in the local contacts are fetched
     * first. The listener gets the reply text.
     */
    public static void fetchFollowOnDiscussionsPollDetails(Context context, final OptPollingResponseListener listener) {
        final Context appContext = context != null ? context.getApplicationContext() : MessagingApp.getApplication();
        RequestParams params = newUserParams();
        getClient().get(GET_FOLLOW_ON_DISCUSSIONS_POLL_LIST_FOR_USER, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String error = getError(responseString);
                if (error != null) {
                    listener.onFailure(error);
                    return;
                }
                PollDiscussionsItems items;
                try {
                    items = new Gson().fromJson(responseString, PollDiscussionsItems.class);
                } catch (JsonSyntaxException e) {
                    Log.d(TAG, "fetchFollowOnDiscussionsPollDetails -> unreadable reply", e);
                    listener.onFailure(appContext.getString(R.string.unexpected_error));
                    return;
                }
                if (items != null && items.getPollList() != null) {
                    for (PollDiscussionsItem item : items.getPollList()) {
                        linkDiscussionToThread(appContext, item);
                    }
                }
                listener.onSuccess(nonNull(responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String error = new ApiErrorUtils().getErrorMessage(throwable, statusCode);
                Log.d(TAG, "fetchFollowOnDiscussionsPollDetails -> Fail -> " + error);
                listener.onFailure(nonNull(error));
            }
        });
    }

    /**
     * The other party of a poll chat: the creator for a recipient, the recipient for a creator.
     */
    private static String getOtherPartyHash(PollDiscussionsItem item) {
        return "recipient".equals(item.getParticipationType()) ? item.getCreatorUserId() : item.getRecipientUserId();
    }

    private static String getDiscussionName(Context context, PollDiscussionsItem item) {
        if ("recipient".equals(item.getParticipationType())) {
            return String.format(context.getString(R.string.poll_title_creator), item.getTitle());
        }
        return String.format(context.getString(R.string.poll_title_nicknamed), item.getNickName(), item.getTitle());
    }

    private static void linkDiscussionToThread(final Context context, final PollDiscussionsItem item) {
        String hash = getOtherPartyHash(item);
        if (hash == null) {
            return;
        }
        if (new ContactsDatabase(context).getActiveUserIDbyHash(hash) != -1) {
            storeDiscussion(context, item);
            return;
        }
        getFollowContactDetails(item, getDiscussionName(context, item), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                storeDiscussion(context, item);
            }
        });
    }

    /**
     * Stores the chat under the thread of its follow number ("+859" and the other party's user
     * id) and names that thread. A thread that already has a stored chat is left as it is.
     */
    private static void storeDiscussion(Context context, PollDiscussionsItem item) {
        ContactsDatabase contactsDB = new ContactsDatabase(context);
        int userId = contactsDB.getActiveUserIDbyHash(getOtherPartyHash(item));
        if (userId == -1) {
            return;
        }
        String followNumber = Utils.getFollowNumber(userId);
        long threadId = Utils.getOrCreateThreadId(context, followNumber);
        if (threadId == -1) {
            return;
        }
        contactsDB.setThreadName(threadId, getDiscussionName(context, item));
        PollsDBHelper db = PollsDBHelper.getInstance(context);
        if (db.getPollDiscussionItem(threadId) == null) {
            item.setThreadId(String.valueOf(threadId));
            item.setFollowNumber(followNumber);
            db.add(item);
        }
    }

    /**
     * Fetches the other party of a poll chat from the messaging API and stores them in the local
     * contacts under userName, then passes the reply on to responseHandler. A "Fail" reply with
     * code 11 logs the app out.
     */
    public static void getFollowContactDetails(PollDiscussionsItem item, final String userName,
                                               final JsonHttpResponseHandler responseHandler) {
        Context context = MessagingApp.getApplication().getApplicationContext();
        final ContactsDatabase contactsDB = new ContactsDatabase(context);

        RequestParams params = new RequestParams();
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        params.put("user_id", contactsDB.getMyActiveUserID());
        params.put(QuickCommonAPIs.HASHED_RECIPIENT_ID, getOtherPartyHash(item));

        getClient().get(QuickCommonAPIs.GET_FOLLOW_CONTACT_DETAILS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    storeFollowContact(contactsDB, response, userName);
                }
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d(TAG, "getFollowContactDetails -> Fail -> " + new ApiErrorUtils().getErrorMessage(throwable, statusCode));
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "getFollowContactDetails -> Fail -> " + new ApiErrorUtils().getErrorMessage(throwable, statusCode));
                responseHandler.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    private static void storeFollowContact(ContactsDatabase contactsDB, JSONObject response, String userName) {
        try {
            String state = response.getString("state");
            int errorCode = response.getInt("errorCode");
            if ("Success".equals(state) && errorCode == 119) {
                // "data" may come as an object or as its JSON text.
                JSONObject userObject = new JSONObject(response.getString("data")).getJSONObject("user");
                CUser cUser = new CUser();
                cUser.setUserID(userObject.getInt("userID"));
                cUser.setActiveUser(userObject.getInt("activeUser"));
                cUser.setStatus(userObject.getInt("status"));
                cUser.setUpdatedAt(userObject.getString("updatedAt"));
                cUser.setPublicKey(userObject.getString("publicKey"));
                cUser.setCreatedAt(userObject.getString("createdAt"));
                cUser.setDMEnabled(userObject.getBoolean("isDMEnabled"));
                cUser.setUserIdHash(userObject.getString("userIdHash"));
                cUser.setName(userObject.getString("number"));
                cUser.setNumber(userObject.getString("number"));
                cUser.setUserName(userName);
                contactsDB.addUser(cUser);
            } else if ("Fail".equals(state) && errorCode == 11) {
                UploadUtil.logout(MessagingApp.getApplication(), "getFollowContactDetails in " + TAG);
            }
        } catch (JSONException e) {
            Log.d(TAG, "getFollowContactDetails -> unreadable reply", e);
        }
    }

    // ---- Personality ----

    private static void startPersonalityCall() {
        isPersonalityCallRunning = true;
    }

    /**
     * Cleared before the caller's listener runs, so a listener that retries is not refused.
     */
    private static void finishPersonalityCall() {
        isPersonalityCallRunning = false;
        final PersonalityAnimationStop listener = getInstance().mAnimationStopListener.get();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onPersonalityFinished);
        }
    }

    /**
     * Fetches the user's own personality ({"personality": {"personality": {facet_...}}}) and keeps
     * it in PERSONALITY_DATA. chargeCredits is false for the refresh after an edit, which was
     * already paid for.
     */
    public static void getMyProfile(final Context context, boolean chargeCredits, final PersonalityResponseListener listener) {
        RequestParams params = newUserParams();
        addDeviceParams(context, params);
        params.put("charge_credits", String.valueOf(chargeCredits));
        startPersonalityCall();
        getClient().get(GET_USER_PERSONALITY, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                finishPersonalityCall();
                String error = getError(responseString);
                if (error != null) {
                    listener.onFailure(error);
                } else if (!isJsonObject(responseString)) {
                    listener.onFailure(context.getString(R.string.unexpected_error));
                } else {
                    CAPreferences.setString(CAPreference.PERSONALITY_DATA, responseString);
                    listener.onSuccess(responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                finishPersonalityCall();
                String error = getError(responseString);
                listener.onFailure(error != null ? error : new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    /**
     * Fetches a contact's personality by the national form of the number and keeps it in the
     * personality table; the listener gets the JSON and the row id. A contact the server does not
     * know yet fails with the friend_error_not_found text (after its upload was started).
     */
    public static void getFriendProfile(final Context context, final String name, final String number,
                                        boolean chargeCredits, final PersonalityResponseListener listener) {
        RequestParams params = newUserParams();
        addDeviceParams(context, params);
        params.put("contact_number", EncryptUtils.hashThis(number));
        params.put("charge_credits", String.valueOf(chargeCredits));
        startPersonalityCall();
        getClient().get(GET_CONTACT_PERSONALITY, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                finishPersonalityCall();
                if (!isJsonObject(responseString)) {
                    listener.onFailure(context.getString(R.string.unexpected_error));
                    return;
                }
                String error = getError(responseString);
                if (error != null) {
                    try {
                        if (contactNotFound(new JSONObject(responseString), number)) {
                            error = context.getString(R.string.friend_error_not_found);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "getFriendProfile -> unreadable reply", e);
                    }
                    listener.onFailure(error);
                    return;
                }
                int rowId = new MySQLiteHelper(context).addOrUpdatePersonality(new PersonalityModel(number,
                        name, PERSONALITY_TYPE_CONTACT, responseString, false, false));
                listener.onSuccess(responseString, rowId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                finishPersonalityCall();
                String error = getError(responseString);
                listener.onFailure(error != null ? error : new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    private static boolean isJsonObject(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Uploads the edited personality that the edit screen saved as Mei/personality.json in the
     * cache: the contact's when a number is given, the user's own for null. Progress and outcome
     * go to the edit screen given to init.
     */
    public void UploadPersonalityFile(String number) {
        Context appContext = MessagingApp.getApplication();
        File file = new File(new File(appContext.getCacheDir(), "Mei"), "personality.json");

        RequestParams params = newUserParams();
        addDeviceParams(appContext, params);
        String url = SET_USER_PERSONALITY;
        if (number != null) {
            params.put("contact_number", EncryptUtils.hashThis(number));
            url = SET_CONTACT_PERSONALITY;
        }
        try {
            params.put("json_file", file, "application/json");
        } catch (FileNotFoundException e) {
            Log.d(TAG, "UploadPersonalityFile -> no file", e);
            PersonalityDetailsEditActivity activity = getEditActivity();
            if (activity != null) {
                activity.onSubmitSFailure(appContext.getString(R.string.unexpected_error));
            }
            return;
        }

        mPersonalityUpload = CACompatActivity.getAsyncHttpClient3().post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                PersonalityDetailsEditActivity activity = getEditActivity();
                // The screen divides by the total, so an unknown size is not passed on.
                if (activity != null && totalSize > 0) {
                    activity.onSubmitProgress(bytesWritten, totalSize);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                mPersonalityUpload = null;
                PersonalityDetailsEditActivity activity = getEditActivity();
                if (activity == null) {
                    return;
                }
                String error = getError(responseString);
                if (error != null) {
                    activity.onSubmitSFailure(error);
                } else {
                    activity.onSubmitSuccessful(nonNull(responseString));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mPersonalityUpload = null;
                PersonalityDetailsEditActivity activity = getEditActivity();
                if (activity == null) {
                    return;
                }
                String error = getError(responseString);
                activity.onSubmitSFailure(error != null ? error : new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }
        });
    }

    /**
     * Stops a running personality upload; its screen gets no result for it.
     */
    public void cancelPersonalityUpload() {
        if (mPersonalityUpload != null) {
            mPersonalityUpload.cancel(true);
            mPersonalityUpload = null;
        }
    }

    private PersonalityDetailsEditActivity getEditActivity() {
        Context context = mContext.get();
        return context instanceof PersonalityDetailsEditActivity ? (PersonalityDetailsEditActivity) context : null;
    }

    // ---- Uploads of the user's and contacts' messages ----

    /**
     * True when the "error" of the reply says the server has no data for the contact. The
     * contact's messages are then uploaded, unless contact upload is optional, so a later request
     * finds them.
     */
    public static boolean contactNotFound(JSONObject response, String number) {
        String error = response.optString("error", "");
        if (!error.toLowerCase(Locale.US).contains(CONTACT_NOT_FOUND)) {
            return false;
        }
        if (!CONTACT_UPLOADED_OPTIONAL) {
            forceContactUpload(number);
        }
        return true;
    }

    /**
     * Queues the upload of the messages with this contact and their stats; the upload service
     * checks the account state and the number itself.
     */
    public static void forceContactUpload(String number) {
        Intent work = new Intent();
        work.putExtra("EXTRA_CONTACT_ID", number);
        UploadAndStatsService.enqueueWork(MessagingApp.getApplication(), work);
    }

    /**
     * Uploads the SMS sent and received since the last upload of the message log, in the form of
     * that upload, so requests about the user see the latest messages. Runs off the main thread;
     * the listener is called on that thread. With nothing new it succeeds at once with an empty
     * reply.
     */
    public static void forceUserUpload(final IAPIResponseListener listener) {
        MessagingApp.getApplication().mExecutor.execute(() -> uploadNewMessages(listener));
    }

    private static void uploadNewMessages(final IAPIResponseListener listener) {
        final Context context = MessagingApp.getApplication().getApplicationContext();
        long lastUpload = CrushhUtils.getLongPreferences(context, LAST_FULL_UPLOAD);

        StringBuilder csv = new StringBuilder(Record.getHeaders());
        long newest = lastUpload;
        int count = 0;
        // Each address is looked up in the contacts once.
        Map<String, String> names = new HashMap<>();
        String[] projection = {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE};
        String selection = Telephony.Sms.DATE + " > ? AND (" + Telephony.Sms.TYPE + " = ? OR "
                + Telephony.Sms.TYPE + " = ?)";
        String[] selectionArgs = {String.valueOf(lastUpload),
                String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT)};
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, projection,
                selection, selectionArgs, Telephony.Sms.DATE + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(1);
                if (address == null || address.isEmpty()) {
                    continue;
                }
                String body = cursor.getString(2);
                long date = cursor.getLong(3);
                String direction = cursor.getInt(4) == Telephony.Sms.MESSAGE_TYPE_SENT ? TYPE_SENT : TYPE_RECEIVED;
                // The contact is hashed from the national form of its number, as the server
                // hashes contact numbers.
                String national = CrushhUtils.formatNumberToNational(address);
                Record record = new Record(new Call(), new Sms(), new Mms(0), date,
                        national == null ? address : national, nameOf(address, names), direction,
                        body == null ? "" : body, SOURCE_SMS, UPLOAD_TYPE_FULL, cursor.getString(0), "", "",
                        address);
                csv.append('\n').append(record.toString());
                newest = Math.max(newest, date);
                count++;
            }
        } catch (SecurityException e) {
            Log.d(TAG, "forceUserUpload -> messages not readable", e);
            listener.onFailure(context.getString(R.string.unexpected_error));
            return;
        }

        if (count == 0) {
            listener.onSuccess("");
            return;
        }

        final File file = new File(context.getCacheDir(), "messages_user_" + System.currentTimeMillis() + ".csv");
        try (FileWriter writer = new FileWriter(file)) {
            writer.append(csv);
        } catch (IOException e) {
            Log.d(TAG, "forceUserUpload -> file not written", e);
            file.delete();
            listener.onFailure(context.getString(R.string.unexpected_error));
            return;
        }

        RequestParams params = newUserParams();
        params.put("upload_type", UPLOAD_TYPE_FULL);
        try {
            params.put("csv_file", file, "text/csv");
        } catch (FileNotFoundException e) {
            listener.onFailure(context.getString(R.string.unexpected_error));
            return;
        }

        final long uploadedUntil = newest;
        // This thread has no looper, so the upload client runs the request here.
        CACompatActivity.getSyncHttpClient3().post(APIConstants.UPLOAD_URL, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    listener.onProgress(bytesWritten, totalSize);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String error = getError(responseString);
                if (error != null) {
                    listener.onFailure(error);
                    return;
                }
                CrushhUtils.writeToPreferences(context, LAST_FULL_UPLOAD, uploadedUntil);
                listener.onSuccess(nonNull(responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String error = getError(responseString);
                listener.onFailure(error != null ? error : new ApiErrorUtils().getErrorMessage(throwable, statusCode));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                file.delete();
            }
        });
    }

    /**
     * The name is sent only for saved contacts.
     */
    private static String nameOf(String address, Map<String, String> names) {
        String name = names.get(address);
        if (name == null) {
            name = "";
            if (Contact.isInitialized()) {
                Contact contact = Contact.get(address, false, true);
                if (contact.existsInDatabase() && contact.getName() != null) {
                    name = contact.getName();
                }
            }
            names.put(address, name);
        }
        return name;
    }
}
