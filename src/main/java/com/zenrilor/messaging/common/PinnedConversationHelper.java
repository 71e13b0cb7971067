package com.zenrilor.messaging.common;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The pinned conversations: their thread ids, kept as a string set in the default
 * SharedPreferences. The conversation lists show pinned threads above the others.
 */
public class PinnedConversationHelper {

    private static final String PREF_PINNED_CONVERSATIONS = "pref_key_pinned_conversations";

    public static void pinConversation(SharedPreferences prefs, long threadId) {
        Set<String> ids = new HashSet<>(getPinnedConversations(prefs));
        if (ids.add(String.valueOf(threadId))) {
            prefs.edit().putStringSet(PREF_PINNED_CONVERSATIONS, ids).apply();
        }
    }

    public static void unpinConversation(SharedPreferences prefs, long threadId) {
        Set<String> ids = new HashSet<>(getPinnedConversations(prefs));
        if (ids.remove(String.valueOf(threadId))) {
            prefs.edit().putStringSet(PREF_PINNED_CONVERSATIONS, ids).apply();
        }
    }

    public static boolean isConversationPinned(SharedPreferences prefs, long threadId) {
        return getPinnedConversations(prefs).contains(String.valueOf(threadId));
    }

    private static Set<String> getPinnedConversations(SharedPreferences prefs) {
        return prefs.getStringSet(PREF_PINNED_CONVERSATIONS, new HashSet<String>());
    }
}
