package com.zenrilor.messaging.common;

import android.content.SharedPreferences;
import android.provider.Telephony;

import java.util.HashSet;
import java.util.Set;

/**
 * The conversations that came from a poll follow-up (the chats with a poll's creator or
 * respondents, whose numbers start with +859). Their thread ids are kept as a string set in the
 * default SharedPreferences, and the conversation lists use them to keep these threads out of the
 * inbox.
 */
public class PollFollowConversationHelper {

    private static final String PREF_FOLLOW_CONVERSATIONS = "pref_key_follow_conversations";

    /**
     * Marks the thread as a follow-up conversation. Marking it again changes nothing.
     */
    public static void setFollowConversation(SharedPreferences prefs, long threadId) {
        Set<String> ids = new HashSet<>(getFollowConversations(prefs));
        if (ids.add(String.valueOf(threadId))) {
            prefs.edit().putStringSet(PREF_FOLLOW_CONVERSATIONS, ids).apply();
        }
    }

    /**
     * The marked thread ids, as the selection arguments that go with getCursorSelection. A copy:
     * later marks do not change it.
     */
    public static String[] getFollowConversationsArray(SharedPreferences prefs) {
        return getFollowConversations(prefs).toArray(new String[0]);
    }

    /**
     * A clause to append to a conversation selection, with one "?" for each id of
     * getFollowConversationsArray, in the same order. With showFollow false it keeps the marked
     * threads out, e.g. " AND _id NOT IN (?,?)"; with true it keeps only them. With no thread
     * marked the list is empty, which leaves every thread in (or none).
     */
    public static String getCursorSelection(SharedPreferences prefs, boolean showFollow) {
        int count = getFollowConversations(prefs).size();
        StringBuilder selection = new StringBuilder(" AND ");
        selection.append(Telephony.Threads._ID);
        if (!showFollow) {
            selection.append(" NOT");
        }
        selection.append(" IN (");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                selection.append(',');
            }
            selection.append('?');
        }
        selection.append(')');
        return selection.toString();
    }

    private static Set<String> getFollowConversations(SharedPreferences prefs) {
        return prefs.getStringSet(PREF_FOLLOW_CONVERSATIONS, new HashSet<String>());
    }
}
