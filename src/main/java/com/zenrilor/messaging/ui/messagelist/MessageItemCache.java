package com.zenrilor.messaging.ui.messagelist;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.LruCache;

import com.google.android.mms.MmsException;

import java.util.regex.Pattern;

/**
 * Keeps the most recently used MessageItems of one cursor, so scrolling back doesn't read rows
 * and load MMS PDUs again. Items are keyed by type and id: SMS by their id, MMS by its negation,
 * as the two tables number their rows separately.
 */
public class MessageItemCache {

    private static final String TAG = "MessageItemCache";

    private final Context mContext;
    private final MessageColumns.ColumnsMap mColumnsMap;
    private final Pattern mHighlight;
    private final LruCache<Long, MessageItem> mItems;

    /**
     * @param highlight passed on to the items; may be null
     * @param maxSize   how many items are kept
     */
    public MessageItemCache(Context context, MessageColumns.ColumnsMap columnsMap, Pattern highlight, int maxSize) {
        mContext = context;
        mColumnsMap = columnsMap;
        mHighlight = highlight;
        mItems = new LruCache<>(maxSize);
    }

    /**
     * The item of the message, from the cache or read from the cursor's current row (which must
     * be that message). MMS PDUs of new items load in the background. Null when the row can't be
     * read as a message.
     */
    public MessageItem get(String type, long msgId, Cursor cursor) {
        long key = "mms".equals(type) ? -msgId : msgId;
        MessageItem item = mItems.get(key);
        if (item == null) {
            try {
                item = new MessageItem(mContext, type, cursor, mColumnsMap, mHighlight, false);
                mItems.put(key, item);
            } catch (MmsException e) {
                Log.e(TAG, "cannot read message " + type + " " + msgId, e);
            }
        }
        return item;
    }
}
