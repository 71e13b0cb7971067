/*
 * Centralizes the backend endpoints and the request parameter names used by the API classes. The
 * base URL is chosen once, when the class is initialized, from the IS_AWS_USER preference. Every
 * URL constant is then built by appending a path to that base. getRegisterUrl instead re-reads the
 * preference on each call. Class loading needs MessagingApp.getApplication() and preferences to be
 * ready, because the initializers read string resources.
 */
package com.zenrilor.messaging.api;

import android.content.Context;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.Connection;

public class QuickCommonAPIs {

    public static String PREFS_NAME = "crushh-data-messaging-pref";

    /**
     * Builds a per-user topic name. For example, user 42 gives "42_crushhmsg_debug".
     */
    public static String getUserTopicID(int userID) {
        return userID + "_crushhmsg_debug";
    }

    /**
     * Evaluated once at class initialization. A later change to IS_AWS_USER does not affect this
     * value or any URL constant built from it.
     */
    public final static String COMMON_URL =
            CAPreferences.getBoolean(CAPreference.IS_AWS_USER) ? MessagingApp.getApplication().getString(R.string.mei_api_base_url) : MessagingApp.getApplication().getString(R.string.mei_api_base_url_do);
    public final static String COMMON_URL_DO = MessagingApp.getApplication().getString(R.string.mei_api_base_url_do);

    /**
     * Reads the preference on every call, so sign-up follows the current IS_AWS_USER value even if
     * it changed after class loading.
     */
    public static String getRegisterUrl() {
        if (CAPreferences.getBoolean(CAPreference.IS_AWS_USER)) {
            return MessagingApp.getApplication().getString(R.string.mei_api_base_url) + "api/v1/quick/sign-up";
        }

        return COMMON_URL_DO + "api/v1/quick/sign-up";
    }

    /**
     * These constants are initialized in textual order after COMMON_URL. Moving COMMON_URL below
     * them would make them begin with "null", for example
     * "nullapi/v1/quick/create-or-update-group".
     */
    public static final String CREATE_OR_UPDATE_GROUP_URL = COMMON_URL + "api/v1/quick/create-or-update-group";
    public static final String GET_GROUP_DETAILS_URL = COMMON_URL + "api/v1/quick/get-group-details";
    public static final String FEED_SERVICES_URL = COMMON_URL +"api/v1/quick/feed_services";
    public static final String GET_GROUP_DETAILS_USER_IDS_URL = COMMON_URL + "getChannelTest";
    public static final String GET_FOLLOW_CONTACT_DETAILS = COMMON_URL + "api/v1/quick/get-follow-contact-details";
    public static final String SEND_MULTIPART_DATA_MESSAGE_URL = COMMON_URL + "api/v2/quick/add-multipart-message";
    public static final String UPLOAD_PARTS_URL = COMMON_URL + "api/v1/quick/upload-image";
    /**
     * The {my_current_version} placeholder is kept literally. This class does not substitute it.
     */
    public static final String GET_LAST_VERSION_URL = COMMON_URL + "api/v1/quick/get_latest_version?currentVersion={my_current_version}";
    public static final String CONFIRM_MESSAGE_FOR_SENDER_URL = COMMON_URL + "api/v1/quick/confirm-message-for-sender";
    public static final String CONFIRM_FAIL_MESSAGE_URL = COMMON_URL + "api/v1/quick/sync-confirm-fail-message";
    public static final String CONTACT_LIST_SYNC_URL = COMMON_URL + "api/v1/quick/contact-list-sync";
    public static final String GET_MESSAGE_URL = COMMON_URL + "api/v1/quick/get-post";
    public static final String CONFIRM_MESSAGE_SYNC_URL = COMMON_URL + "api/v1/quick/sync-confirm-message";
    public static final String FLAG_MESSAGE_URL = COMMON_URL + "api/v1/quick/flag-message-for-sender";
    public static final String REMOVE_MESSAGE_URL = COMMON_URL + "api/v1/quick/remove/message";
    public static final String UPDATE_TOKEN_USER_URL = COMMON_URL + "api/v1/quick/update-token";
    public static final String DELETE_USER_ACCOUNT = COMMON_URL + "api/v1/quick/delete/user";
    public static final String UPDATE_USER_STATE = COMMON_URL + "api/v1/quick/update-user-state";
    public static final String PREMIUM_REDEEMED = COMMON_URL + "api/v1/quick/premium-redeemed";


    /**
     * Parameter names used as keys in MainMessagingAPI's HTTP requests. These fields are not
     * final, so any code can reassign them.
     */
    public static String HASHED_USER_ID = "hashed_user_id";
    public static String HASHED_RECIPIENT_ID = "hashed_recipient_id";
    public static String ENCRYPTED_USER_ID = "encrypted_user_id";

    public static String FEED_SERVICE = "feed_service";
    public static String FEED_QUERY = "feed_query";
    public static String FEED_LOCATION = "feed_location";
    public static String FEED_LANGUAGE = "feed_language";

    /**
     * Builds a new Connection from the given context on each call and returns its connectivity
     * result.
     */
    public static boolean isConnected(Context context) {
        Connection connection = new Connection(context);
        return connection.isConnected();
    }


}
