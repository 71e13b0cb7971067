/*
 * Lists the columns requested when querying a provider whose rows mix SMS and MMS messages, and
 * maps each column to its index in the resulting cursor. getProjectionForUri picks between two
 * projection arrays, the second of which adds a subscription id column at the end, depending on
 * what a subscription checker reports for the URI. ColumnsMap holds one int index per column. It
 * is built either from fixed positions that match the arrays or by looking up each name in a real
 * cursor, so code that reads rows can use indices instead of column names.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.utils.CustomUriIdSubscriptionChecker;

public class MessageColumns {

    /**
     * SMS columns come first (0 to 11) and MMS columns follow (12 to 24). date, date_sent, read
     * and locked appear in both halves, so a lookup by name cannot tell the two copies apart,
     * while the fixed indices in ColumnsMap() can.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION = new String[]{
            "transport_type", // 0
            "_id", // 1
            "thread_id", // 2
            "address", // 3
            "body", // 4
            "date", // 5
            "date_sent", // 6
            "read", // 7
            "type", // 8
            "status", // 9
            "locked", // 10
            "error_code", // 11

            // For MMS messages
            "sub", // 12
            "sub_cs", // 13
            "date", // 14
            "date_sent", // 15
            "read", // 16
            "m_type", // 17
            "msg_box", // 18
            "d_rpt", // 19
            "rr", // 20
            "err_type", // 21
            "locked", // 22
            "st", // 23
            "text_only", // 24
    };

    /**
     * Same as PROJECTION with sub_id appended at 25. Every shared index stays the same, so only
     * mColumnSubscriptionId depends on which array was used.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION_API22 = new String[]{
            "transport_type", // 0
            "_id", // 1
            "thread_id", // 2
            "address", // 3
            "body", // 4
            "date", // 5
            "date_sent", // 6
            "read", // 7
            "type", // 8
            "status", // 9
            "locked", // 10
            "error_code", // 11

            // For MMS messages
            "sub", // 12
            "sub_cs", // 13
            "date", // 14
            "date_sent", // 15
            "read", // 16
            "m_type", // 17
            "msg_box", // 18
            "d_rpt", // 19
            "rr", // 20
            "err_type", // 21
            "locked", // 22
            "st", // 23
            "text_only", // 24
            "sub_id", // 25
    };

    /**
     * Returns the projection that includes the subscription id column when the provider behind
     * the given URI supports it, and the normal projection otherwise.
     */
    public static String[] getProjectionForUri(Uri uri) {
        // A null URI skips the subscription check and returns the list without sub_id.
        if (uri == null) {
            return PROJECTION;
        }
        // The checker is obtained for this URI using the application context from MessagingApp, so
        // callers need only the URI.
        final CustomUriIdSubscriptionChecker customUriIdSubscriptionChecker =
                CustomUriIdSubscriptionChecker.getInstance(
                        MessagingApp.getApplication().getApplicationContext(), uri);
        // When the checker reports that subscription ids can be used, the longer array is
        // returned, so the query also fetches sub_id.
        if (customUriIdSubscriptionChecker.canUseSubscriptionId()) {
            return PROJECTION_API22;
        } else {
            return PROJECTION;
        }
    }

    /**
     * Each field is a column index into a cursor. Code that reads rows passes these to the cursor
     * getters rather than hard-coding positions.
     */
    public static class ColumnsMap {
        public int mColumnMsgType;
        public int mColumnMsgId;
        public int mColumnSmsAddress;
        public int mColumnSmsBody;
        public int mColumnSmsDate;
        public int mColumnSmsType;
        public int mColumnSmsStatus;
        public int mColumnSmsLocked;
        public int mColumnSmsErrorCode;
        public int mColumnMmsSubject;
        public int mColumnMmsSubjectCharset;
        public int mColumnMmsMessageType;
        public int mColumnMmsMessageBox;
        public int mColumnMmsDeliveryReport;
        public int mColumnMmsReadReport;
        public int mColumnMmsErrorType;
        public int mColumnMmsLocked;
        public int mColumnMmsStatus;
        public int mColumnMmsTextOnly;
        public int mColumnMmsDate;

        /**
         * Has a real column behind it only when the cursor includes sub_id.
         */
        public int mColumnSubscriptionId;

        // Uses the PROJECTION indices; the querying code must use {@code PROJECTION} or the
        // columns are off.
        public ColumnsMap() {
            mColumnMsgType = 0;
            mColumnMsgId = 1;
            mColumnSmsAddress = 3;
            mColumnSmsBody = 4;
            mColumnSmsDate = 5;
            mColumnSmsType = 8;
            mColumnSmsStatus = 9;
            mColumnSmsLocked = 10;
            mColumnSmsErrorCode = 11;
            mColumnMmsSubject = 12;
            mColumnMmsSubjectCharset = 13;
            mColumnMmsMessageType = 17;
            mColumnMmsMessageBox = 18;
            mColumnMmsDeliveryReport = 19;
            mColumnMmsReadReport = 20;
            mColumnMmsErrorType = 21;
            mColumnMmsLocked = 22;
            mColumnMmsStatus = 23;
            mColumnMmsTextOnly = 24;
            // The MMS copy of date is at 14, separate from the SMS copy at 5, as the order of the
            // arrays shows.
            mColumnMmsDate = 14;
            // Index 25 exists only in PROJECTION_API22, because the last index in PROJECTION is
            // 24.
            mColumnSubscriptionId = 25;
        }

        // Gets the column map from the given cursor.
        @SuppressLint("InlinedApi")
        public ColumnsMap(final Cursor cursor) {
            // Each lookup has its own try block, so a missing column leaves only that field unset,
            // at the int default of 0, while the remaining fields are still resolved.
            try {
                mColumnMsgType = cursor.getColumnIndexOrThrow("transport_type");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnMsgId = cursor.getColumnIndexOrThrow("_id");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnSmsAddress = cursor.getColumnIndexOrThrow("address");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnSmsBody = cursor.getColumnIndexOrThrow("body");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnSmsDate = cursor.getColumnIndexOrThrow("date");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }
            try {
                cursor.getColumnIndexOrThrow("date_sent");
            } catch (final IllegalArgumentException ex) {
                //Ignores
            }
            try {
                mColumnSmsType = cursor.getColumnIndexOrThrow("type");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnSmsStatus = cursor.getColumnIndexOrThrow("status");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                // mColumnMmsLocked below repeats this lookup of locked, so both fields receive the
                // same index from any given cursor.
                mColumnSmsLocked = cursor.getColumnIndexOrThrow("locked");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnSmsErrorCode = cursor.getColumnIndexOrThrow("error_code");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            // For MMS messages
            try {
                // The MMS lookups below are independent of the SMS ones above. A cursor with only
                // SMS columns still yields a map, with these fields left at 0.
                mColumnMmsSubject = cursor.getColumnIndexOrThrow("sub");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnMmsSubjectCharset =
                        cursor.getColumnIndexOrThrow("sub_cs");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }
            try {
                mColumnMmsMessageType = cursor.getColumnIndexOrThrow("m_type");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnMmsMessageBox = cursor.getColumnIndexOrThrow("msg_box");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnMmsDeliveryReport =
                        cursor.getColumnIndexOrThrow("d_rpt");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnMmsReadReport = cursor.getColumnIndexOrThrow("rr");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnMmsErrorType = cursor.getColumnIndexOrThrow("err_type");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                // Same name as mColumnSmsLocked, so this is the same index, not a separate MMS
                // column.
                mColumnMmsLocked = cursor.getColumnIndexOrThrow("locked");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                // st is looked up separately from the status column read above, so SMS and MMS
                // status can sit at different indices.
                mColumnMmsStatus = cursor.getColumnIndexOrThrow("st");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                mColumnMmsTextOnly = cursor.getColumnIndexOrThrow("text_only");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }

            try {
                // getColumnIndex, unlike the OrThrow calls above, returns -1 for a missing column
                // instead of throwing. This field therefore ends at -1 rather than 0 when date is
                // absent, and otherwise it gets the same index as mColumnSmsDate.
                mColumnMmsDate = cursor.getColumnIndex("date");
            } catch (final IllegalArgumentException ex) {
                // Ignore
            }

            try {
                // -1 when the provider has no subscription id column
                mColumnSubscriptionId = cursor.getColumnIndex("sub_id");
            } catch (final IllegalArgumentException ex) {
                // Ignores
            }
        }
    }
}
