package com.zenrilor.messaging.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

/**
 * One SMS or MMS of the system store, by its URI: its thread, and marking it read or seen or
 * deleting it.
 */
public class Message {

    private static final String TAG = "Message";

    /**
     * The conversations of the system store; with a thread id appended, the SMS and MMS of that
     * thread.
     */
    public static final Uri MMS_SMS_CONTENT_PROVIDER = Uri.parse("content://mms-sms/conversations/");

    private final Context mContext;
    private final Uri mUri;
    private long mThreadId = -1;

    /**
     * The message with this id: the SMS when the SMS table has it, otherwise the MMS when the
     * MMS table has it, otherwise (a message not stored) the SMS URI.
     */
    public Message(Context context, long id) {
        mContext = context.getApplicationContext();
        Uri sms = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
        Uri mms = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);
        mUri = !exists(sms) && exists(mms) ? mms : sms;
    }

    /**
     * The message at the URI, e.g. content://sms/42 or content://mms/42.
     */
    public Message(Context context, Uri uri) {
        mContext = context.getApplicationContext();
        mUri = uri;
    }

    public boolean isMms() {
        return mUri.toString().startsWith(Telephony.Mms.CONTENT_URI.toString());
    }

    /**
     * The id of the message in its table (the last segment of the URI); -1 when the URI has no id.
     */
    public long getId() {
        try {
            return ContentUris.parseId(mUri);
        } catch (UnsupportedOperationException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The text of the message, read from the store: the body of an SMS, or the text parts of an
     * MMS joined in order; null when the message is not there or has no text.
     */
    public String getBody() {
        if (isMms()) {
            StringBuilder text = null;
            Uri parts = Uri.parse("content://mms/part");
            try (Cursor cursor = mContext.getContentResolver().query(parts,
                    new String[]{"text"}, "mid = ? AND ct = ?",
                    new String[]{String.valueOf(getId()), "text/plain"}, "_id")) {
                while (cursor != null && cursor.moveToNext()) {
                    String part = cursor.getString(0);
                    if (part == null) continue;
                    if (text == null) text = new StringBuilder();
                    text.append(part);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "cannot read the text of " + mUri, e);
            }
            return text == null ? null : text.toString();
        }
        try (Cursor cursor = mContext.getContentResolver().query(mUri,
                new String[]{Telephony.TextBasedSmsColumns.BODY}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read the body of " + mUri, e);
        }
        return null;
    }

    /**
     * The thread of the message, read once from the store; -1 when the message is not there.
     */
    public long getThreadId() {
        if (mThreadId == -1) {
            try (Cursor cursor = mContext.getContentResolver().query(mUri,
                    new String[]{Telephony.TextBasedSmsColumns.THREAD_ID}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    mThreadId = cursor.getLong(0);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "cannot read the thread of " + mUri, e);
            }
        }
        return mThreadId;
    }

    /**
     * Marks the message read, and so also seen.
     */
    public void markRead() {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.READ, 1);
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
        update(values);
    }

    /**
     * Marks the message seen (its notification was dealt with) without marking it read.
     */
    public void markSeen() {
        ContentValues values = new ContentValues();
        values.put(Telephony.TextBasedSmsColumns.SEEN, 1);
        update(values);
    }

    public void delete() {
        try {
            mContext.getContentResolver().delete(mUri, null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot delete " + mUri, e);
        }
    }

    private void update(ContentValues values) {
        try {
            mContext.getContentResolver().update(mUri, values, null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot update " + mUri, e);
        }
    }

    private boolean exists(Uri uri) {
        try (Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_id"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
