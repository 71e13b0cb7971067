package com.zenrilor.messaging.ui.search;

import android.database.Cursor;

/**
 * One message found by the message search, read from the current row of the search cursor
 * (Telephony.MmsSms.SEARCH_URI, possibly re-sorted): the message row and its thread, who it is
 * with, its text and its date. Columns the cursor lacks read as 0 or null.
 */
public class SearchData {

    public final long rowId;
    public final long threadId;
    public final String address;
    public final String body;
    public final long date;

    public SearchData(Cursor cursor) {
        rowId = getLong(cursor, "_id");
        threadId = getLong(cursor, "thread_id");
        address = getString(cursor, "address");
        body = getString(cursor, "body");
        date = getLong(cursor, "date");
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? null : cursor.getString(index);
    }
}
