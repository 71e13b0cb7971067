/*
 * Builds the server endpoint URLs as static strings when the class is first initialized. One of
 * two domain string resources is chosen, depending on the IS_AWS_USER preference. Most endpoints
 * add a path to BASE_URL, which is the domain plus "/api/sms_log/". The moderation URL is built on
 * the bare domain instead. Several values are templates with {name} tokens that callers must
 * replace before sending a request.
 */
package com.zenrilor.messaging.crushh.constants;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

public class APIConstants {

    /**
     * This is evaluated only once, at class initialization, so changing IS_AWS_USER later does not
     * change these URLs while the process runs. It also needs MessagingApp's application to exist
     * at that moment.
     */
    private static final String BASE_URL = (
            CAPreferences.getBoolean(CAPreference.IS_AWS_USER) ?
                    MessagingApp.getApplication().getString(R.string.domain) :
                    MessagingApp.getApplication().getString(R.string.domain_do)
    ) + "/api/sms_log/";

    /**
     * Uses the same domain choice as BASE_URL but with no path and no trailing slash.
     */
    private static final String ADMIN_BASE_URL = (
            CAPreferences.getBoolean(CAPreference.IS_AWS_USER) ?
                    MessagingApp.getApplication().getString(R.string.domain) :
                    MessagingApp.getApplication().getString(R.string.domain_do)
    );

    /**
     * With a domain resource D, this becomes D + "/api/sms_log/get_user_history". The other
     * BASE_URL endpoints follow the same pattern.
     */
    public static final String GET_USER_HISTORY = BASE_URL + "get_user_history";
    public static final String GET_CONTACT_HISTORY = BASE_URL + "get_contact_history";
    public static final String GET_USER_DETAILS = BASE_URL + "get_user_details";
    public static final String ASK_MEI_A_QUESTION = BASE_URL + "ask_mei_a_question";
    /**
     * This is a query template: {my_phone_no}, {build_type}, {encrypted_user_id} and
     * {tag_no_delay} must each be substituted by the caller.
     */
    public static final String MEI_MESSAGE_USER_LEVEL_STATS_URL = BASE_URL + "mei_message_stats?" +
            "user_id={my_phone_no}&" +
            "release={build_type}&" +
            "encrypted_user_id={encrypted_user_id}&" +
            "no_delay={tag_no_delay}";

    /**
     * Extends the user-level template with one more parameter, so the string ends with
     * "no_delay={tag_no_delay}&contact_number={addresses}".
     */
    public static final String MEI_MESSAGE_STATS_URL = MEI_MESSAGE_USER_LEVEL_STATS_URL +
            "&contact_number={addresses}";

    public static final String MEI_MESSAGE_RESPONSE_URL = BASE_URL + "mei_message_response";

    public static final String GET_ALL_TAG_CHOICES_URL = BASE_URL + "get_all_tag_choices";
    public static final String POLL_RESPONSE_URL = BASE_URL + "set_poll_answers";
    public static final String FLAG_MESSAGE_URL = BASE_URL + "flag_message";
    public static final String MEI_BASE_POLL_URL = BASE_URL + "get_poll";

    /**
     * The path starts with "/" because ADMIN_BASE_URL has no trailing slash. {tag_poll_id} must be
     * replaced with the poll's id.
     */
    public static final String MEI_POLL_MODERATION_URL = ADMIN_BASE_URL +
            "/smsanalyzeradmin/sms_analyzer/pollingquestionnaire/{tag_poll_id}";

    public static final String MEI_OUTLIER_LEVEL = BASE_URL + "get_user_level_outlier_messages" +
            "?user_number={my_phone_no}" +
            "&encrypted_user_id={encrypted_user_id}";

    /**
     * Three tokens are substituted here: the message id, the user id and the encrypted user id.
     */
    public static final String MEI_FOLLOW_ON_MESSAGE = BASE_URL + "get_mei_message_given_id" +
            "?mei_message_id={tag_mei_message_id}" +
            "&user_id={tag_user_id}" +
            "&encrypted_user_id={encrypted_user_id}";

    public static final String MEI_OUTLIER_CONTACT_LEVEL = BASE_URL + "get_contact_level_outlier_messages";

    public static final String MEI_DAILY_MOOD_MESSAGE = BASE_URL + "get_daily_mood_message";

    public static final String GET_CUSTOM_TAGS_FOR_USER = BASE_URL + "get_custom_tags_for_user";

    public static final String GET_USER_INFO = BASE_URL + "get_user_information";

    public static final String GET_CONTACT_INFO = BASE_URL + "get_contact_information";

    public static final String GET_ASK_MEI_QUESTIONS = BASE_URL + "get_ask_mei_questions";

    public static final String CHARGE_CREDITS_URL = BASE_URL + "charge_for_mei_alert";

    public static final String UPDATE_USER_FCM_TOKEN = BASE_URL + "set_user_firebase_token";

    public static final String SET_CONTACT_INFO = BASE_URL + "set_contact_information";

    public static final String SET_USER_INFO = BASE_URL + "set_user_information";

    public static final String SET_CONTACT_DETAILS = BASE_URL + "contact_details";

    public static final String SET_USER_DETAILS = BASE_URL + "user_details";

    public static final String DELETE_USER_CUSTOM_TAGS = BASE_URL + "delete_custom_tag";

    public static final String GET_CELLPHONE_OPERATORS = BASE_URL + "get_cellphone_operators_given_number";

    public static final String EXCHANGE_CREDITS_FOR_AIRTIME = BASE_URL + "exchange_credits_for_airtime";

    public static final String THEORETICAL_MEI_MESSAGE_URL = BASE_URL + "evaluate_draft_message";

    /**
     * Carries its own query string with {my_phone_no} and {encrypted_user_id} tokens.
     */
    public static final String GET_TOKENS_BALANCE_URL = BASE_URL + "get_user_mei_credits?user_number={my_phone_no}" +
            "&encrypted_user_id={encrypted_user_id}";

    public static final String PURCHASE_CREDITS = BASE_URL + "purchase_mei_credits";

    public static final String PURCHASE_SUBSCRIPTION = BASE_URL + "purchase_mei_subscription";

    public static final String UPLOAD_URL = BASE_URL + "upload";

}
