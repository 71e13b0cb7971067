package com.zenrilor.messaging.enums;

import android.provider.Settings;

import java.util.Collections;
import java.util.Set;

/**
 * The app's preferences, each with its key in the default SharedPreferences and the default value
 * returned while nothing is stored. The default's type is the type the preference is read and
 * written as through CAPreferences: Boolean, String, Integer, Long or Set of String. Keys that a
 * settings screen shows are the keys of its preference entries.
 */
public enum CAPreference {

    ADVERTISING_ID("pref_key_advertising_id", ""),
    AI_COLOR_PREDICTED("pref_key_ai_color_predicted", ""),
    BACKGROUND("pref_key_background", "enhanced"),
    BACKGROUND_IMAGE("pref_key_background_image", ""),
    // Compared, lower-cased, with the BubblePreferenceDialog style names.
    BUBBLES_STYLE("pref_key_bubbles_style", "new"),
    CA_REPLY("pref_key_ca_reply", true),
    COLOR_PREDICTION_SEEN("pref_key_color_prediction_seen", false),
    // Whether received and sent bubbles take the theme colour.
    COLOR_RECEIVED("pref_key_colour_received", false),
    COLOR_SENT("pref_key_colour_sent", true),
    CONSECUTIVE_DAYS("pref_key_consecutive_days", "0"),
    CONTACTS_SYNC_CONSENT_AGREED("pref_key_contacts_sync_consent_agreed", false),
    // Theme colours are stored as the decimal text of an ARGB int.
    CONVERSATION_THEME("pref_key_conversation_theme", String.valueOf(0xFF2196F3)),
    CRUSHH_DATA_MESSAGE_FEATURE("pref_key_data_message_crushh_feature", false),
    CRUSHH_STATS_ANALYTICS_FEATURES("pref_key_stats_analytics_crushh_features", false),
    CUSTOM_TAG_SYNC_FAILED("pref_key_custom_tag_sync_failed", false),
    DELIVERY_REPORTS("pref_key_delivery_reports", false),
    DISABLE_BLAST_SIGNATURE("pref_key_disable_blast_signature", false),
    DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT("pref_key_dont_show_again_contacts_sync_consent", false),
    ENCRYPTED_USER_ID("pref_key_encrypted_user_id", ""),
    FIREBASE_TOKEN_ID("pref_key_firebase_token_id", ""),
    FIRST_LAUNCH("pref_key_first_launch", true),
    FIRST_TIME_CHECK_MEI_GREEN("pref_key_first_time_check_mei_green", true),
    FIRST_TIME_CHECK_MEI_NEUTRAL("pref_key_first_time_check_mei_neutral", true),
    FIRST_TIME_CHECK_MEI_RED("pref_key_first_time_check_mei_red", true),
    // The three font settings hold ListPreference values: indexes, as text.
    FONT_FAMILY("pref_key_font_family", "0"),
    FONT_SIZE("pref_key_font_size", "1"),
    FONT_WEIGHT("pref_key_font_weight", "2"),
    FORCE_TIMESTAMPS("pref_key_force_timestamps", false),
    GROUP_DATA_MESSAGING("pref_key_group_data_messaging", true),
    GROUP_MESSAGING("pref_key_group_messaging", true),
    HASHED_USER_ID("pref_key_hashed_user_id", ""),
    HAS_BEEN_COLOR_PREDICTED("pref_key_has_been_color_predicted", false),
    HIDE_ALL_AI_FEATURES("pref_key_hide_all_ai_features", false),
    HIDE_AVATAR_CONVERSATIONS("pref_key_hide_avatar_conversations", false),
    HIDE_AVATAR_RECEIVED("pref_key_hide_avatar_received", false),
    HIDE_AVATAR_SENT("pref_key_hide_avatar_sent", false),
    HIDE_CREDITS_BADGE("pref_key_hide_credits_badge", false),
    HIDE_MEI_PULSATING_BALL("pref_key_hide_mei_pulsating_ball", false),
    ISO_COUNTRY_CODE("pref_key_iso_country_code", ""),
    IS_AWS_USER("pref_key_is_aws_user", true),
    IS_CURRENT_ADS_FREE("pref_key_is_current_ads_free", false),
    IS_CURRENT_ADS_FREE_REDEEMED("pref_key_is_current_ads_free_redeemed", false),
    IS_CURRENT_ADS_SUBSCRIBER("pref_key_is_current_ads_subscriber", false),
    IS_CURRENT_SUBSCRIBER("pref_key_is_current_subscriber", false),
    IS_DATABASE_SYNCED("pref_key_is_database_synced", false),
    IS_ENABLED_SMART_LINKS("pref_key_is_enabled_smarts_links", false),
    IS_RCS_USER("pref_key_is_rcs_user", false),
    IS_SECOND_NUMBER_ENABLED("pref_key_is_second_number_enabled", false),
    IS_SUBSCRIPTION_ADS_AUTO_RENEWAL("pref_key_is_subscription_ads_auto_renewal", false),
    IS_SUBSCRIPTION_AUTO_RENEWAL("pref_key_is_subscription_auto_renewal", false),
    IS_WHOLE_DATABASE_UPLOADED_ONCE("pref_key_is_whole_database_uploaded_once", false),
    LIST_CUSTOM_TAGS_SYNC_FAILED("pref_key_list_custom_tags_sync_failed", Collections.<String>emptySet()),
    LOGIN_DONT_SHOW_AGAIN("pref_key_login_dont_show_again", false),
    MEI_DATA_LOGGED_IN("pref_key_mei_logged_in", false),
    MEI_OPT_OUT_POLLING_FEATURE("pref_key_opt_out_of_polling_feature", false),
    MESSAGE_COUNT("pref_key_message_count", false),
    MESSAGING_STREAM("pref_key_stream_list", false),
    MMS_MAX_SIZE_DONT_ASK_AGAIN("pref_key_mms_max_size_dont_ask_again", false),
    MOBILE_ONLY("pref_key_mobile_only", false),
    MY_NATIONAL_PHONE_NUMBER("pref_key_my_national_phone_number", ""),
    // "+0000000000" stands for an unknown number.
    MY_PHONE_NUMBER_CRUSHH_ACCOUNT("pref_key_phone_number_crushh_account", "+0000000000"),
    MY_SECOND_PHONE_NUMBER("pref_key_my_second_phone_number", ""),
    NOTIFICATIONS("pref_key_notifications", true),
    NOTIFICATIONS_CHANNEL_ID("pref_key_notifications_channel_id", "notifications_channel"),
    NOTIFICATIONS_LED("pref_key_led", true),
    NOTIFICATIONS_SOUND("pref_key_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()),
    NOTIFICATIONS_VIBRATION("pref_key_vibration", true),
    OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING("pref_key_opt_into_follow_on_discussion_polling", false),
    OPT_INTO_INITIATE_A_DISCUSSION_POLLING("pref_key_opt_into_initiate_a_discussion_polling", false),
    OPT_INTO_LOCATION_POLLING("pref_key_opt_into_location_polling", false),
    // Null until the first full contact sync stores its JSON list of part flags.
    PARTS_CONTACT_SYNC("pref_key_parts_contact_sync", (String) null),
    // "{}" means no profile is cached yet.
    PERSONALITY_DATA("pref_key_personality_data", "{}"),
    POLLING_CHAT_REMINDER_DATE_FIRST_LAUNCH("pref_key_polling_chat_reminder_date_first_launch", 0L),
    POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN("pref_key_polling_chat_reminder_dont_show_again", false),
    POLLING_CHAT_REMINDER_LAUNCH_COUNT("pref_key_polling_chat_reminder_launch_count", 0L),
    POLLING_LOCATION_BASED_REMINDER_DATE_FIRST_LAUNCH("pref_key_polling_location_based_reminder_date_first_launch", 0L),
    POLLING_LOCATION_BASED_REMINDER_LAUNCH_COUNT("pref_key_polling_location_based_reminder_launch_count", 0L),
    POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN("pref_key_polling_location_reminder_dont_show_again", false),
    POLLING_REMINDER_DATE_FIRST_LAUNCH("pref_key_polling_reminder_date_first_launch", 0L),
    POLLING_REMINDER_DONT_SHOW_AGAIN("pref_key_polling_reminder_dont_show_again", false),
    POLLING_REMINDER_LAUNCH_COUNT("pref_key_polling_reminder_launch_count", 0L),
    POLL_SAVED_DEMOGRAPHIC_LIST("pref_key_poll_saved_demographic_list", ""),
    POLL_SAVED_DURATION_NUMBER("pref_key_poll_saved_duration_number", 1),
    POLL_SAVED_DURATION_TYPE("pref_key_poll_saved_duration_type", 0),
    POLL_SAVED_INTEREST_LIST("pref_key_poll_saved_interest_list", ""),
    POLL_SAVED_LOCATION_ADDRESS("pref_key_poll_saved_location_address", ""),
    POLL_SAVED_LOCATION_CITY("pref_key_poll_saved_location_city", ""),
    POLL_SAVED_LOCATION_CITY_OR_LARGER("pref_key_poll_saved_location_city_or_larger", false),
    POLL_SAVED_LOCATION_COUNTRY("pref_key_poll_saved_location_country", ""),
    POLL_SAVED_LOCATION_IS_CITY("pref_key_poll_saved_location_is_city", false),
    POLL_SAVED_LOCATION_IS_COUNTRY("pref_key_poll_saved_location_is_country", false),
    POLL_SAVED_LOCATION_IS_STATE("pref_key_poll_saved_location_is_state", false),
    POLL_SAVED_LOCATION_LATITUDE("pref_key_poll_saved_location_latitude", ""),
    POLL_SAVED_LOCATION_LONGITUDE("pref_key_poll_saved_location_longitude", ""),
    POLL_SAVED_LOCATION_RADIUS("pref_key_poll_saved_location_radius", 100),
    POLL_SAVED_LOCATION_STATE("pref_key_poll_saved_location_state", ""),
    POLL_SAVED_LOCATION_TYPE("pref_key_poll_saved_location_type", 0),
    PRIVACY_POLICY_ACCEPTED("pref_key_privacy_policy_accepted", false),
    RATER_ALREADY_SKIPPED_1ST_TIME("pref_key_rater_already_skipped_1st_time", false),
    RATER_DATE_FIRST_LAUNCH("pref_key_rater_date_first_launch", 0L),
    RATER_DONT_SHOW_AGAIN("pref_key_rater_dont_show_again", false),
    RATER_LAUNCH_COUNT("pref_key_rater_launch_count", 0L),
    RCS_SERVER_ADDR("pref_key_rcs_server_addr", ""),
    REFERRER("pref_key_referrer", ""),
    SAVED_POLL_BID_TYPE("pref_key_saved_poll_bid_type", 0),
    SAVED_POLL_CREDITS_BUDGET("pref_key_saved_poll_credits_budget", 0),
    SAVED_POLL_CREDITS_PER_RESPONSE("pref_key_saved_poll_credits_per_response", 0),
    SAVED_POLL_PERCENTAGE_WINNER_GET("pref_key_saved_poll_percentage_winner_get", 0),
    SAVED_POLL_PROCESS_TYPE("pref_key_saved_poll_process_type", 0),
    SAVED_POLL_QTY_RESPONSES_REQUIRED("pref_key_saved_poll_qty_responses_required", 0),
    SEARCH_SORT_PREFERENCE("pref_key_search_sort_preference", 0),
    SENT_TIMESTAMPS("pref_key_sent_timestamps", false),
    SHOW_CONTACTS_SYNC_CONSENT("pref_key_show_contacts_sync_consent", true),
    SHOW_CONTACTS_SYNC_CONSENT_MAIN("pref_key_show_contacts_sync_consent_main", true),
    SHOW_DUPLICATED_FAILED_MESSAGES("pref_key_show_duplicated_failed_messages", false),
    SHOW_POLLING_CONSENT("pref_key_show_polling_consent", true),
    SHOW_RELEASE_NOTES("pref_key_show_release_notes", false),
    SHOW_STREAM_PRE_SHOWCASE("pref_key_show_stream_pre_showcase", true),
    SHOW_STREAM_SHOWCASE_HIGHLIGHT("pref_key_show_stream_showcase_highlight", true),
    // The single empty entry makes the first use load R.array.smart_link_list.
    SMART_LINKS_LIST("pref_key_smart_links_list", Collections.singleton("")),
    SNIPPET_MAX_LINES("pref_key_snippet_max_lines", false),
    SPLASH_SEEN("pref_key_splash_seen", false),
    SUBSCRIPTION_ADS_END_TIMESTAMP("pref_key_subscription_ads_end_timestamp", ""),
    SUBSCRIPTION_ADS_STATUS("pref_key_subscription_ads_status", ""),
    SUBSCRIPTION_END_TIMESTAMP("pref_key_subscription_end_timestamp", ""),
    SUBSCRIPTION_RENEWAL_COUNT("pref_key_subscription_renewal_count", 0),
    SUBSCRIPTION_STATUS("pref_key_subscription_status", ""),
    SYSTEM_DEFAULT_EMOJI("pref_key_system_default_emoji", false),
    TEXT_FORMATTING("pref_key_text_formatting", true),
    THEME("pref_key_theme", String.valueOf(0xFF2196F3)),
    THEORETICAL_UNLOCKED("pref_key_theoretical_unlocked", false),
    // Minutes, as text.
    TIMESTAMPS_DELAY("pref_key_timestamps_delay", "60"),
    // "-" means the balance has not been fetched yet.
    TOKEN_BALANCE_VALUE("pref_key_token_balance_value", "-"),
    TOKEN_NOT_GENERATED_COUNTER("pref_key_token_not_generated_counter", 0),
    TOKEN_SYNC_FAILED("pref_key_token_sync_failed", false),
    USER_LAST_LOCATION_ADDRESS("pref_key_user_last_location_address", ""),
    USER_LAST_LOCATION_CITY("pref_key_user_last_location_city", ""),
    USER_LAST_LOCATION_COUNTRY("pref_key_user_last_location_country", ""),
    USER_LAST_LOCATION_LATITUDE("pref_key_user_last_location_latitude", "0.000000"),
    USER_LAST_LOCATION_LONGITUDE("pref_key_user_last_location_longitude", "0.000000"),
    USER_LAST_LOCATION_POSTAL_CODE("pref_key_user_last_location_postal_code", ""),
    USER_LAST_LOCATION_STATE("pref_key_user_last_location_state", ""),
    USER_RETENTION_30_DAYS("pref_key_user_retention_30_days", false),
    USER_RETENTION_7_DAYS("pref_key_user_retention_7_days", false),
    USER_RETENTION_DATE_FIRST_LAUNCH("pref_key_user_retention_date_first_launch", 0L),
    WATER_KEY_VALUE_STRING("pref_key_water_key_value_string", ""),
    WELCOME_SEEN("pref_key_welcome_seen", false);

    private final String mKey;
    private final Object mDefaultValue;

    CAPreference(String key, boolean defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    CAPreference(String key, String defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    CAPreference(String key, int defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    CAPreference(String key, long defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    CAPreference(String key, Set<String> defaultValue) {
        mKey = key;
        mDefaultValue = Collections.unmodifiableSet(defaultValue);
    }

    /**
     * The key this preference is stored under, also the key passed to LiveView.refresh.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * A Boolean, String, Integer, Long or unmodifiable Set of String; only String defaults may be
     * null.
     */
    public Object getDefaultValue() {
        return mDefaultValue;
    }
}
