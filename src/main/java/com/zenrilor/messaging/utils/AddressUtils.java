/*
 * Looks up the sender of an MMS message in the system MMS provider's per-message address table. If
 * no sender is found, it falls back to a localized placeholder string. The Uri overload takes the
 * message id from the last path segment and hands it to the String overload. That overload queries
 * the table, scans the rows, closes the cursor and then applies the fallback.
 */
package com.zenrilor.messaging.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.zenrilor.messages.improved.R;

/**
 * Helper to get the address of a message
 */

public class AddressUtils {
    public static String getFrom(Context context, Uri uri) {
        // For a Uri ending in /42 the id "42" is passed on, and the rest of the path is ignored.
        return getFrom(context, uri.getLastPathSegment());
    }

    public static String getFrom(Context context, String id) {
        String address = "";

        // 137 is the MMS "from" address type
        String selection = new StringBuilder()
                .append(Telephony.Mms.Addr.TYPE).append('=').append(137)
                .append(" AND ")
                .append(Telephony.Mms.Addr.MSG_ID).append("=?")
                .toString();
        Uri.Builder builder = Telephony.Mms.CONTENT_URI.buildUpon();

        // Builds the per-message address Uri; for example, id 42 gives the MMS content Uri
        // followed by /42/addr.
        builder.appendPath(id).appendPath("addr");

        Cursor cursor = context.getContentResolver().query(
                builder.build(),
                new String[] { Telephony.Mms.Addr.ADDRESS },
                selection,
                new String[] { String.valueOf(id) }, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String from = cursor.getString(0);

                        // Rows with a null or empty address are skipped, so the first non-empty
                        // sender wins; if there is none, address stays empty.
                        if (!TextUtils.isEmpty(from)) {
                            address = from;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // Covers both a null cursor and the case of no usable row, so the caller gets the resource
        // text instead of an empty string.
        if (address.isEmpty()) {
            address = context.getString(R.string.hidden_sender_address);
        }

        return address;
    }
}
