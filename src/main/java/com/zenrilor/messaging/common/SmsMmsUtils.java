package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.data.RecipientIdCache;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Conversation;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.interfaces.ProgressUpdateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bridges the system SMS/MMS store and the app's own database: reads the system conversations
 * for the first sync, reads an MMS row, stores a message the app is sending, and finds a message's
 * row in a message-list cursor.
 */
public class SmsMmsUtils {

    private static final String TAG = "SmsMmsUtils";

    private static final Uri ALL_THREADS_URI = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();

    private static final String[] THREADS_PROJECTION = {
            Telephony.Threads._ID, Telephony.Threads.DATE, Telephony.Threads.RECIPIENT_IDS,
            Telephony.Threads.SNIPPET, Telephony.Threads.READ, Telephony.Threads.ERROR
    };

    /**
     * Boxes of ContactsDatabase's user_threads, as DataSource sets them.
     */
    private static final long FOLDER_CHATS = 0L;
    private static final long FOLDER_GROUPS = 1L;
    private static final long FOLDER_UNKNOWN = 2L;

    /**
     * The conversations of the system store, newest first, ready for DataSource.insertConversations
     * (which fills in their messages). The listeners have heard the start of the sync already;
     * reading the threads is quick next to storing them, so nothing more is reported from here.
     * A conversation is pinned or blocked as PinnedConversationHelper and BlockedConversationHelper
     * have it. Without permission to read the messages the list is empty.
     */
    public static List<Conversation> queryConversations(Context context,
                                                        Collection<ProgressUpdateListener> listeners) {
        List<Conversation> conversations = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try (Cursor cursor = context.getContentResolver().query(ALL_THREADS_URI, THREADS_PROJECTION,
                null, null, Telephony.Threads.DATE + " DESC")) {
            if (cursor == null) {
                return conversations;
            }
            while (cursor.moveToNext()) {
                List<String> numbers = new ArrayList<>();
                for (RecipientIdCache.Entry entry : RecipientIdCache.getAddresses(cursor.getString(2))) {
                    if (!TextUtils.isEmpty(entry.number)) {
                        numbers.add(entry.number);
                    }
                }
                if (numbers.isEmpty()) {
                    continue;
                }
                String phoneNumbers = TextUtils.join(", ", numbers);
                String title = ContactUtils.findContactNames(phoneNumbers, context);

                Conversation conversation = new Conversation();
                conversation.setId(cursor.getLong(0));
                conversation.setTimestamp(cursor.getLong(1));
                conversation.setPhoneNumbers(phoneNumbers);
                conversation.setTitle(title);
                conversation.setSnippet(cursor.getString(3));
                conversation.setRead(cursor.getInt(4) == 1);
                conversation.mHasError = cursor.getInt(5) != 0;
                conversation.setColor(ThemeManager.getColor());
                conversation.setPinned(PinnedConversationHelper.isConversationPinned(prefs, conversation.getId()));
                conversation.setBlocked(BlockedConversationHelper.isConversationBlocked(prefs, conversation.getId()));
                if (numbers.size() > 1) {
                    conversation.setFolderId(FOLDER_GROUPS);
                } else if (title.equals(phoneNumbers)) {
                    conversation.setFolderId(FOLDER_UNKNOWN);
                } else {
                    conversation.setFolderId(FOLDER_CHATS);
                }
                conversations.add(conversation);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the conversations", e);
        }
        return conversations;
    }

    /**
     * The row of an MMS message of the system store, e.g. content://mms/12, with the columns of the
     * projection (all of them for null), or null when the store cannot be read.
     */
    public static Cursor getMmsMessage(Context context, Uri messageUri, String[] projection) {
        try {
            return context.getContentResolver().query(messageUri, projection, null, null, null);
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read " + messageUri, e);
            return null;
        }
    }

    /**
     * Stores a message the app has just started to send in its conversation of the app's
     * database (created if needed), as a sending text message from the user. A message to more
     * than one address is stored as MMS, otherwise as SMS. Returns the new message id, or -1 when
     * the message has no text.
     */
    public static long insertMessage(Context context, com.klinker.android.send_message.Message message,
                                     long threadId) {
        String text = message.getText();
        if (TextUtils.isEmpty(text)) {
            return -1;
        }
        String[] addresses = message.getAddresses();
        Message stored = new Message();
        stored.setConversationId(threadId);
        stored.setType(Message.TYPE_SENDING);
        stored.setData(text);
        stored.setTimestamp(System.currentTimeMillis());
        stored.setMimeType("text/plain");
        stored.setRead(true);
        stored.setSeen(true);
        stored.setMessageType(addresses != null && addresses.length > 1 ? "mms" : "sms");
        String phoneNumbers = addresses == null ? "" : TextUtils.join(", ", addresses);
        return DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(context, stored, threadId, phoneNumbers);
    }

    /**
     * The position of the row whose "_id" is the message id, or -1. The cursor is left on that
     * row, or after the last one.
     */
    public static int getPositionForMessageId(Cursor cursor, long messageId) {
        int column = cursor.getColumnIndex("_id");
        if (column == -1 || !cursor.moveToFirst()) {
            return -1;
        }
        do {
            if (cursor.getLong(column) == messageId) {
                return cursor.getPosition();
            }
        } while (cursor.moveToNext());
        return -1;
    }
}
