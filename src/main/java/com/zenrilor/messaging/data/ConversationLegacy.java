package com.zenrilor.messaging.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.zenrilor.messaging.common.google.DraftCache;
import com.zenrilor.messaging.utils.MessageUtils;

/**
 * A thread of the system SMS/MMS store as the legacy screens use it: its recipients, whether it
 * holds a draft, whether a message to it goes as a Mei data message, and marking it read or
 * unread. Cheap to create; the recipients are read on first use.
 */
public class ConversationLegacy {

    private static final String TAG = "ConversationLegacy";

    /**
     * The threads of the system store; with a thread id appended, that thread's SMS and MMS.
     */
    public static final Uri CONVERSATIONS_CONTENT_PROVIDER = Uri.parse("content://mms-sms/conversations/");

    private final Context mContext;
    private final long mThreadId;
    private ContactList mRecipients;

    public ConversationLegacy(Context context, long threadId) {
        mContext = context.getApplicationContext();
        mThreadId = threadId;
    }

    /**
     * The recipients of the thread, read from the store on first use; empty for a thread that
     * does not exist (yet).
     */
    public synchronized ContactList getRecipients() {
        if (mRecipients == null) {
            Conversation conversation = mThreadId > 0 ? Conversation.get(mContext, mThreadId, false) : null;
            ContactList recipients = conversation == null ? null : conversation.getRecipients();
            mRecipients = recipients == null ? new ContactList() : recipients;
        }
        return mRecipients;
    }

    /**
     * True when the thread held an SMS or MMS draft at the last draft cache rebuild.
     */
    public boolean hasDraft() {
        DraftCache cache = DraftCache.getInstance();
        return cache != null && cache.hasDraft(mThreadId);
    }

    /**
     * True when the thread has recipients and each one is a Mei user with data messages on, so a
     * message typed here goes as a Mei data message. Reads the databases; call it off the main
     * thread.
     */
    public boolean willBeDataMessage() {
        String[] numbers = getRecipients().getNumbers();
        return MessageUtils.areAllMeiUsers(numbers, mContext) && MessageUtils.allHaveDMEnabled(numbers, mContext);
    }

    /**
     * Marks every message of the thread read and seen.
     */
    public void markRead() {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.READ, 1);
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
        try {
            mContext.getContentResolver().update(threadUri(), values,
                    "(" + Telephony.TextBasedSmsColumns.READ + " = 0 OR " + Telephony.TextBasedSmsColumns.SEEN + " = 0)", null);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot mark thread " + mThreadId + " read", e);
        }
    }

    /**
     * Marks the newest received message of the thread (SMS or MMS) unread, so the thread shows as
     * unread again.
     */
    public void markUnread() {
        String[] args = {String.valueOf(mThreadId)};
        long[] sms = newestReceived(Telephony.Sms.Inbox.CONTENT_URI, args, 1);
        // MMS dates are stored in seconds
        long[] mms = newestReceived(Telephony.Mms.Inbox.CONTENT_URI, args, 1000);
        Uri uri;
        if (sms == null && mms == null) {
            return;
        } else if (mms == null || (sms != null && sms[1] >= mms[1])) {
            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, sms[0]);
        } else {
            uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mms[0]);
        }
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.READ, 0);
        try {
            mContext.getContentResolver().update(uri, values, null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot mark " + uri + " unread", e);
        }
    }

    private Uri threadUri() {
        return ContentUris.withAppendedId(CONVERSATIONS_CONTENT_PROVIDER, mThreadId);
    }

    /**
     * The id and the date in milliseconds of the newest message of the thread in the inbox URI,
     * or null when it has none.
     */
    private long[] newestReceived(Uri inbox, String[] args, long dateToMillis) {
        try (Cursor cursor = mContext.getContentResolver().query(inbox, new String[]{"_id", "date"},
                "thread_id = ?", args, "date DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return new long[]{cursor.getLong(0), cursor.getLong(1) * dateToMillis};
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read the messages of thread " + mThreadId, e);
        }
        return null;
    }
}
