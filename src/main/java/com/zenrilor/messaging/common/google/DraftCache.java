package com.zenrilor.messaging.common.google;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Cache of the system threads that hold an SMS or MMS draft. init builds it once permissions are
 * granted; refresh rebuilds it on a background thread.
 */
public class DraftCache {

    private static final String TAG = "DraftCache";

    private static DraftCache sInstance;

    private final Context mContext;
    private final Object mLock = new Object();
    private Set<Long> mDraftThreads = new HashSet<>();

    private DraftCache(Context context) {
        mContext = context;
        refresh();
    }

    /**
     * Replaces the instance with a new one for the application context and starts filling it.
     */
    public static void init(Context context) {
        sInstance = new DraftCache(context.getApplicationContext());
    }

    /**
     * Null until init has run.
     */
    public static DraftCache getInstance() {
        return sInstance;
    }

    /**
     * Reads the draft threads again on a background thread.
     */
    public void refresh() {
        new Thread(this::rebuildCache, "DraftCache.refresh").start();
    }

    /**
     * True when the thread held a draft at the last rebuild.
     */
    public boolean hasDraft(long threadId) {
        synchronized (mLock) {
            return mDraftThreads.contains(threadId);
        }
    }

    private void rebuildCache() {
        Set<Long> threads = new HashSet<>();
        addThreads(Telephony.Sms.Draft.CONTENT_URI, threads);
        addThreads(Telephony.Mms.Draft.CONTENT_URI, threads);
        synchronized (mLock) {
            mDraftThreads = threads;
        }
    }

    private void addThreads(Uri uri, Set<Long> threads) {
        try (Cursor cursor = mContext.getContentResolver().query(uri,
                new String[]{Telephony.TextBasedSmsColumns.THREAD_ID}, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threads.add(cursor.getLong(0));
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read drafts from " + uri, e);
        }
    }
}
