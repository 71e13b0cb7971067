package com.zenrilor.messaging.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony.Threads;
import android.text.TextUtils;
import android.util.Log;

import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.utils.MessageUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A conversation thread of the system SMS/MMS store (Telephony threads): its recipients,
 * message count, unread and error state, plus the custom name and group picture kept in
 * ContactsDatabase. Conversations are cached by thread id; init fills the cache in the
 * background.
 */
public class Conversation {

    private static final String TAG = "Conversation";

    private static final Uri ALL_THREADS_URI = Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();

    public static final String[] ALL_THREADS_PROJECTION = {
            Threads._ID, Threads.DATE, Threads.MESSAGE_COUNT, Threads.RECIPIENT_IDS,
            Threads.SNIPPET, Threads.SNIPPET_CHARSET, Threads.READ, Threads.ERROR,
            Threads.HAS_ATTACHMENT
    };

    private static final int ID = 0;
    private static final int MESSAGE_COUNT = 2;
    private static final int RECIPIENT_IDS = 3;
    private static final int READ = 6;
    private static final int ERROR = 7;

    /**
     * Only locked messages match this, so deleting without it keeps them.
     */
    private static final String UNLOCKED_SELECTION = "locked = 0";

    private static Context sContext;
    private static final Map<Long, Conversation> sCache = new HashMap<>();

    /**
     * Told when a conversation shown on screen changes.
     */
    public interface OnUpdateListener {
        void onUpdate();
    }

    /**
     * Runs thread deletes off the main thread and forgets the deleted threads in the cache.
     */
    public static class ConversationQueryHandler extends AsyncQueryHandler {

        public ConversationQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        /**
         * The cookie is the thread id of a single delete, or null after deleting every thread.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            synchronized (sCache) {
                if (cookie instanceof Long) {
                    sCache.remove(cookie);
                } else {
                    sCache.clear();
                }
            }
        }
    }

    private final long mThreadId;
    private ContactList mRecipients = new ContactList();
    private int mMessageCount;
    private boolean mHasUnreadMessages;
    private boolean mHasError;

    private Conversation(long threadId) {
        mThreadId = threadId;
    }

    /**
     * Keeps the application context and reads every thread into the cache on a background
     * thread.
     */
    public static void init(Context context) {
        synchronized (Conversation.class) {
            sContext = context.getApplicationContext();
        }
        new Thread(() -> cacheAllThreads(sContext), "Conversation.init").start();
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }

    /**
     * The conversation of the thread. A cached one is returned as it is unless allowQuery asks
     * for a fresh read of the thread; an uncached one is always read.
     */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        Conversation conversation;
        synchronized (sCache) {
            conversation = sCache.get(threadId);
        }
        if (conversation != null && !allowQuery) {
            return conversation;
        }
        if (conversation == null) {
            conversation = new Conversation(threadId);
        }
        conversation.load(context.getApplicationContext());
        synchronized (sCache) {
            sCache.put(threadId, conversation);
        }
        return conversation;
    }

    /**
     * The recipients of an sms:, smsto:, mms: or mmsto: URI, e.g. "123;456" for
     * "smsto:123;456?body=hi"; "" for no URI.
     */
    public static String getRecipients(Uri uri) {
        if (uri == null) {
            return "";
        }
        String base = uri.getSchemeSpecificPart();
        if (base == null) {
            return "";
        }
        int query = base.indexOf('?');
        return query == -1 ? base : base.substring(0, query);
    }

    /**
     * Deletes the threads; locked messages go too only when deleteAll is true.
     */
    public static void startDelete(ConversationQueryHandler handler, int token, boolean deleteAll,
                                   Collection<Long> threadIds) {
        for (long threadId : threadIds) {
            Uri uri = ContentUris.withAppendedId(Threads.CONTENT_URI, threadId);
            handler.startDelete(token, threadId, uri, deleteAll ? null : UNLOCKED_SELECTION, null);
        }
    }

    /**
     * Deletes every thread; locked messages go too only when deleteAll is true.
     */
    public static void startDeleteAll(ConversationQueryHandler handler, int token, boolean deleteAll) {
        handler.startDelete(token, null, Threads.CONTENT_URI, deleteAll ? null : UNLOCKED_SELECTION, null);
    }

    private static void cacheAllThreads(Context context) {
        try (Cursor cursor = context.getContentResolver().query(ALL_THREADS_URI, ALL_THREADS_PROJECTION,
                null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation(cursor.getLong(ID));
                conversation.fillFromCursor(cursor);
                synchronized (sCache) {
                    if (!sCache.containsKey(conversation.mThreadId)) {
                        sCache.put(conversation.mThreadId, conversation);
                    }
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read the threads", e);
        }
    }

    private void load(Context context) {
        try (Cursor cursor = context.getContentResolver().query(ALL_THREADS_URI, ALL_THREADS_PROJECTION,
                Threads._ID + " = ?", new String[]{String.valueOf(mThreadId)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                fillFromCursor(cursor);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read thread " + mThreadId, e);
        }
    }

    private void fillFromCursor(Cursor cursor) {
        String recipientIds = cursor.getString(RECIPIENT_IDS);
        ContactList recipients = TextUtils.isEmpty(recipientIds) ? new ContactList()
                : ContactList.getByIds(recipientIds, true);
        synchronized (this) {
            mMessageCount = cursor.getInt(MESSAGE_COUNT);
            mHasUnreadMessages = cursor.getInt(READ) == 0;
            mHasError = cursor.getInt(ERROR) != 0;
            mRecipients = recipients;
        }
    }

    private static Context context() {
        synchronized (Conversation.class) {
            return sContext;
        }
    }

    public long getThreadId() {
        return mThreadId;
    }

    public synchronized ContactList getRecipients() {
        return mRecipients;
    }

    public synchronized int getMessageCount() {
        return mMessageCount;
    }

    public synchronized boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public synchronized boolean hasError() {
        return mHasError;
    }

    /**
     * Unread SMS and MMS of the thread, counted now in the system store.
     */
    public int getUnreadMessageCount() {
        Context context = context();
        if (context == null) {
            return 0;
        }
        String selection = Telephony.TextBasedSmsColumns.THREAD_ID + " = ? AND " + Telephony.TextBasedSmsColumns.READ + " = 0";
        String[] args = {String.valueOf(mThreadId)};
        return count(context, Telephony.Sms.CONTENT_URI, selection, args)
                + count(context, Telephony.Mms.CONTENT_URI, selection, args);
    }

    private static int count(Context context, Uri uri, String selection, String[] args) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, args, null)) {
            return cursor == null ? 0 : cursor.getCount();
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot count the unread messages of " + uri, e);
            return 0;
        }
    }

    /**
     * The custom name of the conversation, or its recipients' names joined with ", ".
     */
    public String getThreadName() {
        String name = customName();
        return TextUtils.isEmpty(name) ? getRecipients().formatNames(", ") : name;
    }

    /**
     * True when the user gave the conversation its own name.
     */
    public boolean hasAlternativeTitle() {
        return !TextUtils.isEmpty(customName());
    }

    public void setThreadName(String name) {
        Context context = context();
        if (context != null) {
            new ContactsDatabase(context).setThreadName(mThreadId, name);
        }
    }

    private String customName() {
        Context context = context();
        return context == null ? "" : new ContactsDatabase(context).getThreadName(mThreadId);
    }

    /**
     * Path of the group picture, or "" when there is none.
     */
    public String getGroupImage() {
        Context context = context();
        if (context == null) {
            return "";
        }
        String path = new ContactsDatabase(context).getImageFromThreadId(mThreadId);
        return path == null ? "" : path;
    }

    public void setGroupImage(String path) {
        Context context = context();
        if (context != null) {
            new ContactsDatabase(context).setGroupImage(mThreadId, path);
        }
    }

    /**
     * True when every number belongs to a Mei user.
     */
    public boolean areAllMeiUsers(String[] numbers) {
        Context context = context();
        return context != null && new ContactsDatabase(context).areAllMeiUsers(numbers);
    }

    /**
     * True when every number belongs to a Mei user with data messages enabled. Numbers are
     * matched the way areAllMeiUsers matches them.
     */
    public boolean allHaveDMEnabled(String[] numbers) {
        Context context = context();
        return context != null && (numbers.length == 0 || MessageUtils.allHaveDMEnabled(numbers, context));
    }
}
