package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrilor.messaging.enums.CAPreference;

/**
 * The settings and flags of one conversation, kept in a SharedPreferences file of its own
 * ("conversation_" + thread id): notifications, incognito mode, waking the screen, the SIM to send
 * with, the poll follow-up state and the sync flags of the contact's tags. A setting that also
 * exists app wide (notifications) falls back to the app-wide value until the conversation sets
 * its own.
 */
public class ConversationPrefsHelper {

    private static final String KEY_NOTIFICATIONS = CAPreference.NOTIFICATIONS.getKey();
    private static final String KEY_INCOGNITO = "pref_key_incognito";
    private static final String KEY_WAKE = "pref_key_wake";
    private static final String KEY_CONVERSATION_ENDED = "pref_key_conversation_ended";
    private static final String KEY_INITIAL_FETCH = "initial_mei_fetch";

    private final SharedPreferences mConversationPrefs;

    public ConversationPrefsHelper(Context context, long threadId) {
        mConversationPrefs = context.getApplicationContext()
                .getSharedPreferences("conversation_" + threadId, Context.MODE_PRIVATE);
    }

    /**
     * The conversation's own preferences, for values this class has no accessor for.
     */
    public SharedPreferences getConversationPrefs() {
        return mConversationPrefs;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mConversationPrefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mConversationPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mConversationPrefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        mConversationPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Whether new messages of this conversation are notified; the app-wide notifications setting
     * until the conversation is muted or unmuted.
     */
    public boolean getNotificationsEnabled() {
        return mConversationPrefs.getBoolean(KEY_NOTIFICATIONS, CAPreferences.getBoolean(CAPreference.NOTIFICATIONS));
    }

    /**
     * Whether data messages of this conversation go incognito. Off until turned on.
     */
    public boolean getIncognitoModeEnabled() {
        return mConversationPrefs.getBoolean(KEY_INCOGNITO, false);
    }

    /**
     * Whether a new message of this conversation turns the screen on. Off until turned on.
     */
    public boolean getWakePhoneEnabled() {
        return mConversationPrefs.getBoolean(KEY_WAKE, false);
    }

    /**
     * Records that the poll follow-up chat of this conversation has ended (or is open again).
     */
    public void setConversationEnded(boolean ended) {
        mConversationPrefs.edit().putBoolean(KEY_CONVERSATION_ENDED, ended).apply();
    }

    /**
     * True once the contact's Mei message stats have been fetched for this conversation; set
     * through putBoolean("initial_mei_fetch", true).
     */
    public boolean hasInitialFetch() {
        return mConversationPrefs.getBoolean(KEY_INITIAL_FETCH, false);
    }
}
