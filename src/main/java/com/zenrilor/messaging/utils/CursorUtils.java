package com.zenrilor.messaging.utils;

import android.database.Cursor;

/**
 * Checks on cursors handed around by adapters and loaders.
 */
public class CursorUtils {

    /**
     * True when the cursor exists and is still open, so its rows can be read.
     */
    public static boolean isValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }
}
