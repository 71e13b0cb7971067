package com.zenrilor.messaging.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * Writes the notices of a group thread ("new group created by Me", "group updated by Me") as the
 * user's own outgoing messages. Nothing is sent over the network: the notice is stored in the
 * system store's sent box under the group's thread and, when the app's database is synced, in
 * that database too, so both conversation lists show it.
 */
public class GroupSmsHelper {

    private static final String TAG = GroupSmsHelper.class.getSimpleName();

    private GroupSmsHelper() {
    }

    /**
     * Returns the URI of the stored notice, or null when the thread is unknown (-1) or the
     * system store refused it (the app is not the default SMS app). The database work runs on
     * the app's executor.
     */
    public static Uri addMessageToOutbox(Context context, String body, long threadId) {
        if (threadId == -1) {
            return null;
        }
        final Context appContext = context.getApplicationContext();
        final long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.THREAD_ID, threadId);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, now);
        values.put(Telephony.Sms.DATE_SENT, now);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
        Uri uri = null;
        try {
            uri = appContext.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
        } catch (SecurityException | SQLiteException | IllegalArgumentException e) {
            Log.w(TAG, "cannot write the group notice to thread " + threadId, e);
        }

        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            MessagingApp.getApplication().mExecutor.execute(() -> {
                // Only a conversation the database already holds gets the notice; a new group's
                // conversation arrives with its recipients at the next sync.
                if (DataSource.INSTANCE.getConversation(appContext, threadId) == null) {
                    return;
                }
                Message row = new Message();
                row.setConversationId(threadId);
                row.setType(Message.TYPE_SENT);
                row.setData(body);
                row.setMimeType("text/plain");
                row.setTimestamp(now);
                row.setRead(true);
                row.setSeen(true);
                row.setMessageType(SmsHelper.isDataMessage(body) ? "rcs" : "sms");
                DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(appContext, row, threadId, "");
                EventBus.getDefault().postSticky(new UpdateMessageListEvent(threadId, body, Message.TYPE_SENT));
                EventBus.getDefault().postSticky(new UpdateConversationListEvent(threadId, body, true));
            });
        }
        return uri;
    }
}
