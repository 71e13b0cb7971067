package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;

import com.zenrilor.messages.improved.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

/**
 * The blocked conversations, kept in the default SharedPreferences: the thread ids of blocked
 * conversations, and the numbers whose next conversation is to be blocked as soon as a message
 * from them arrives ("future" blocks). The conversation lists use the thread ids to show either
 * only the blocked threads or everything else.
 */
public class BlockedConversationHelper {

    private static final String PREF_BLOCKED_CONVERSATIONS = "pref_key_blocked_conversations";
    private static final String PREF_FUTURE_BLOCKED_CONVERSATIONS = "pref_key_future_blocked_conversations";
    private static final String PREF_BLOCKED_ENABLED = "pref_key_blocked_enabled";

    /**
     * Tells its observers (the conversation lists) that a message from a future-blocked number
     * arrived and its thread has just been blocked, so the lists reload.
     */
    public static class FutureBlockedConversationObservable extends Observable {

        private static final FutureBlockedConversationObservable sInstance =
                new FutureBlockedConversationObservable();

        public static FutureBlockedConversationObservable getInstance() {
            return sInstance;
        }

        public void futureBlockedConversationReceived() {
            setChanged();
            notifyObservers();
        }
    }

    public static void blockConversation(SharedPreferences prefs, long threadId) {
        Set<String> ids = new HashSet<>(getBlockedConversations(prefs));
        if (ids.add(String.valueOf(threadId))) {
            prefs.edit().putStringSet(PREF_BLOCKED_CONVERSATIONS, ids).apply();
        }
    }

    public static void unblockConversation(SharedPreferences prefs, long threadId) {
        Set<String> ids = new HashSet<>(getBlockedConversations(prefs));
        if (ids.remove(String.valueOf(threadId))) {
            prefs.edit().putStringSet(PREF_BLOCKED_CONVERSATIONS, ids).apply();
        }
    }

    public static boolean isConversationBlocked(SharedPreferences prefs, long threadId) {
        return getBlockedConversations(prefs).contains(String.valueOf(threadId));
    }

    /**
     * The blocked thread ids, as a new set.
     */
    public static Set<Long> getBlockedConversationIds(SharedPreferences prefs) {
        Set<Long> ids = new HashSet<>();
        for (String id : getBlockedConversations(prefs)) {
            ids.add(Long.parseLong(id));
        }
        return ids;
    }

    /**
     * The blocked thread ids, as the selection arguments that go with getCursorSelection.
     */
    public static String[] getBlockedConversationArray(SharedPreferences prefs) {
        return getBlockedConversations(prefs).toArray(new String[0]);
    }

    /**
     * A conversation selection with one "?" for each id of getBlockedConversationArray, in the same
     * order: with showBlocked true only the blocked threads, e.g. "_id IN (?,?)", otherwise all the
     * others, e.g. "_id NOT IN (?,?)".
     */
    public static String getCursorSelection(SharedPreferences prefs, boolean showBlocked) {
        int count = getBlockedConversations(prefs).size();
        StringBuilder selection = new StringBuilder(Telephony.Threads._ID);
        if (!showBlocked) {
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

    /**
     * The next message from this number blocks its conversation.
     */
    public static void blockFutureConversation(SharedPreferences prefs, String address) {
        Set<String> addresses = new HashSet<>(getFutureBlockedConversations(prefs));
        if (addresses.add(address)) {
            prefs.edit().putStringSet(PREF_FUTURE_BLOCKED_CONVERSATIONS, addresses).apply();
        }
    }

    /**
     * Removes every stored number that is the same number as this one, however it is written.
     */
    public static void unblockFutureConversation(SharedPreferences prefs, String address) {
        Set<String> addresses = new HashSet<>(getFutureBlockedConversations(prefs));
        boolean changed = false;
        Iterator<String> iterator = addresses.iterator();
        while (iterator.hasNext()) {
            if (PhoneNumberUtils.compare(iterator.next(), address)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            prefs.edit().putStringSet(PREF_FUTURE_BLOCKED_CONVERSATIONS, addresses).apply();
        }
    }

    /**
     * True if a stored number is the same number as this one, e.g. "+15551234567" for
     * "(555) 123-4567".
     */
    public static boolean isFutureBlocked(SharedPreferences prefs, String address) {
        for (String blocked : getFutureBlockedConversations(prefs)) {
            if (PhoneNumberUtils.compare(blocked, address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the menu entry that switches between the blocked list and the inbox when blocking is
     * enabled in the settings, titled with the list it leads to. Without an entry nothing happens.
     */
    public static void bindBlockedMenuItem(Context context, SharedPreferences prefs, MenuItem item,
                                           boolean showBlocked) {
        if (item == null) {
            return;
        }
        item.setVisible(prefs.getBoolean(PREF_BLOCKED_ENABLED, false));
        item.setTitle(context.getString(showBlocked ? R.string.Inbox : R.string.title_blocked));
    }

    private static Set<String> getBlockedConversations(SharedPreferences prefs) {
        return prefs.getStringSet(PREF_BLOCKED_CONVERSATIONS, new HashSet<String>());
    }

    public static Set<String> getFutureBlockedConversations(SharedPreferences prefs) {
        return prefs.getStringSet(PREF_FUTURE_BLOCKED_CONVERSATIONS, new HashSet<String>());
    }
}
