package com.zenrilor.messaging.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.android.mms.pdu_alt.PduHeaders;
import com.klinker.android.send_message.Settings;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.whatsapp.ImportType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS helpers shared by the receivers, the message lists and the senders: the system store's
 * URIs, the markers the app writes into message bodies (data, scheduled, expiring, disappearing,
 * imported and flagged messages, and the notices that replace a message), the send settings of
 * the android-smsmms library, and a few reads and writes of the system SMS/MMS store.
 */
public class SmsHelper {

    private static final String TAG = "SmsHelper";

    /**
     * All SMS of the system store.
     */
    public static final Uri SMS_CONTENT_PROVIDER = Uri.parse("content://sms/");
    /**
     * The conversations of the system store, one row per thread.
     */
    public static final Uri CONVERSATIONS_CONTENT_PROVIDER = Uri.parse("content://mms-sms/conversations?simple=true");

    private static final String MARKER_DATA = "[Data Messaging]";
    private static final String MARKER_SCHEDULED = "[Scheduled]";
    private static final String MARKER_DRUNK = "[Drunk Message]";
    private static final String MARKER_EXPIRE = "[Expire]";
    private static final String MARKER_EXPLODE = "[Explode Messaging]";
    private static final String MARKER_DISAPPEARING = "[Disappearing]";
    /**
     * A reaction flag, e.g. "[Flag:3]"; the number is the flag's code.
     */
    private static final Pattern FLAG_PATTERN = Pattern.compile("\\[Flag:(\\d+)]");
    /**
     * The signs that start the notices the app puts in place of a message: hourglass for an
     * exploded message, ghost for a disappeared one, no-entry for a canceled scheduled one.
     */
    private static final String[] SYSTEM_MESSAGE_PREFIXES = {"\u231B ", "\uD83D\uDC7B ", "\uD83D\uDEAB "};

    private static final String PREF_MMSC = "mmsc_url";
    private static final String PREF_MMS_PROXY = "mms_proxy";
    private static final String PREF_MMS_PORT = "mms_port";
    private static final String PREF_SIGNATURE = "pref_key_signature";
    private static final String PREF_LONG_AS_MMS_AFTER = "pref_key_long_as_mms_after";
    private static final String PREF_MAX_ATTACHMENT_SIZE = "pref_mms_max_attachment_size";
    /**
     * Parts after which a long SMS goes as MMS, when the setting holds no number.
     */
    private static final int DEFAULT_LONG_AS_MMS_AFTER = 3;

    /**
     * True for a message sent through the Mei server.
     */
    public static boolean isDataMessage(String body) {
        return body != null && body.contains(MARKER_DATA);
    }

    /**
     * True for a scheduled message, marked "[Scheduled]" or, in older messages, "[Drunk
     * Message]".
     */
    public static boolean isScheduledMessaging(String body) {
        return body != null && (body.contains(MARKER_SCHEDULED) || body.contains(MARKER_DRUNK));
    }

    /**
     * True for a message that explodes after a delay, marked "[Expire]" or, in older messages,
     * "[Explode Messaging]".
     */
    public static boolean isExpiring(String body) {
        return body != null && (body.contains(MARKER_EXPIRE) || body.contains(MARKER_EXPLODE));
    }

    public static boolean isDisappearingMessage(String body) {
        return body != null && body.contains(MARKER_DISAPPEARING);
    }

    public static boolean isWhatsAppImported(String body) {
        return body != null && body.contains(ImportType.WhatsApp.toTag());
    }

    public static boolean isLINEImported(String body) {
        return body != null && body.contains(ImportType.LINE.toTag());
    }

    /**
     * True for the notices the app writes in place of an exploded, disappeared or canceled
     * scheduled message.
     */
    public static boolean isSystemMessage(String body) {
        if (body == null) {
            return false;
        }
        for (String prefix : SYSTEM_MESSAGE_PREFIXES) {
            if (body.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFlaggedMessage(String body) {
        return body != null && FLAG_PATTERN.matcher(body).find();
    }

    /**
     * The code of the body's first flag marker (1 like, 2 love, 3 haha, 4 wow, 5 sad, 6 angry,
     * 7 other), or 0 when the body has none.
     */
    public static int getFlagMessage(String body) {
        if (body == null) {
            return 0;
        }
        Matcher matcher = FLAG_PATTERN.matcher(body);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when the address is an email, alone or as "Name <address>".
     */
    public static boolean isEmailAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(addrSpec(address)).matches();
    }

    /**
     * The address in the form MMS recipients take: an email as it is, a phone number as its
     * digits with a leading + kept, e.g. "+1 (555) 123-4567" gives "+15551234567". "" for an
     * address that is neither.
     */
    public static String parseMmsAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        if (isEmailAddress(address)) {
            return addrSpec(address);
        }
        String trimmed = address.trim();
        StringBuilder number = new StringBuilder();
        boolean hasDigit = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isDigit(c)) {
                number.append(c);
                hasDigit = true;
            } else if (c == '+' && number.length() == 0) {
                number.append(c);
            }
        }
        return hasDigit ? number.toString() : "";
    }

    private static String addrSpec(String address) {
        String trimmed = address.trim();
        int open = trimmed.indexOf('<');
        int close = trimmed.lastIndexOf('>');
        if (open >= 0 && close > open) {
            return trimmed.substring(open + 1, close).trim();
        }
        return trimmed;
    }

    /**
     * The send settings for the android-smsmms Transaction, from the app's settings: the MMS
     * access point (mmsc_url, mms_proxy, mms_port), group messaging, delivery reports, the
     * signature and the number of parts after which a long SMS goes as MMS.
     */
    public static Settings getSendSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = new Settings();

        settings.setMmsc(prefs.getString(PREF_MMSC, ""));
        settings.setProxy(prefs.getString(PREF_MMS_PROXY, ""));
        String port = prefs.getString(PREF_MMS_PORT, "");
        if (!TextUtils.isEmpty(port)) {
            settings.setPort(port);
        }

        settings.setGroup(CAPreferences.getBoolean(CAPreference.GROUP_MESSAGING));
        settings.setDeliveryReports(CAPreferences.getBoolean(CAPreference.DELIVERY_REPORTS));
        settings.setSignature(prefs.getString(PREF_SIGNATURE, ""));

        int longAsMmsAfter = DEFAULT_LONG_AS_MMS_AFTER;
        try {
            longAsMmsAfter = Integer.parseInt(prefs.getString(PREF_LONG_AS_MMS_AFTER, String.valueOf(DEFAULT_LONG_AS_MMS_AFTER)).trim());
        } catch (NumberFormatException | ClassCastException e) {
            Log.w(TAG, "the long-as-MMS setting is not a number", e);
        }
        settings.setSendLongAsMmsAfter(longAsMmsAfter);

        return settings;
    }

    /**
     * Stores the chosen largest MMS attachment size (a value of the pref_mms_max_attachment_size
     * list) at once, so it applies before the settings screen saves the preference itself.
     */
    public static void setMaxAttachmentSizeSetting(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_MAX_ATTACHMENT_SIZE, value).commit();
    }

    /**
     * Writes a received SMS into the system inbox, unread and unseen, under the subscription it
     * came in on (-2 for the virtual second number). The provider puts it in the address's
     * thread. Returns the new message's URI, or null when the store refused it.
     */
    public static Uri addMessageToInbox(Context context, String address, String body, long timestamp, long subscriptionId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, timestamp);
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        values.put(Telephony.Sms.SUBSCRIPTION_ID, subscriptionId);
        try {
            return context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        } catch (SecurityException | SQLiteException | IllegalArgumentException e) {
            Log.w(TAG, "cannot write the message to the inbox", e);
            return null;
        }
    }

    /**
     * The number of unread incoming SMS and MMS, e.g. for the launcher badge. 0 without READ_SMS.
     */
    public static int getUnreadMessageCount(Context context) {
        ContentResolver resolver = context.getContentResolver();
        int count = 0;
        try {
            try (Cursor cursor = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms._ID},
                    Telephony.Sms.READ + " = 0", null, null)) {
                if (cursor != null) {
                    count += cursor.getCount();
                }
            }
            try (Cursor cursor = resolver.query(Telephony.Mms.Inbox.CONTENT_URI, new String[]{Telephony.Mms._ID},
                    Telephony.Mms.READ + " = 0 AND " + Telephony.Mms.MESSAGE_TYPE + " IN ("
                            + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND + ", "
                            + PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF + ")", null, null)) {
                if (cursor != null) {
                    count += cursor.getCount();
                }
            }
        } catch (SecurityException | SQLiteException e) {
            Log.w(TAG, "cannot count the unread messages", e);
        }
        return count;
    }

    /**
     * Deletes the messages of the thread that failed to send: SMS of type failed and MMS in the
     * failed box.
     */
    public static void deleteFailedMessagesImp(Context context, long threadId) {
        ContentResolver resolver = context.getContentResolver();
        String[] args = {String.valueOf(threadId)};
        try {
            resolver.delete(Telephony.Sms.CONTENT_URI,
                    Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.TYPE + " = " + Telephony.Sms.MESSAGE_TYPE_FAILED, args);
            resolver.delete(Telephony.Mms.CONTENT_URI,
                    Telephony.Mms.THREAD_ID + " = ? AND " + Telephony.Mms.MESSAGE_BOX + " = " + Telephony.Mms.MESSAGE_BOX_FAILED, args);
        } catch (SecurityException | SQLiteException e) {
            Log.w(TAG, "cannot delete the failed messages of thread " + threadId, e);
        }
    }

    /**
     * A copy of the search results sorted by their date column, oldest first when ascending. MMS
     * rows keep their date in seconds and SMS rows in milliseconds, so seconds are compared as
     * milliseconds. The given cursor is read through and closed; one without a date column is
     * returned as it is.
     */
    public static Cursor getCursorSortedImproved(Cursor cursor, final boolean ascending) {
        if (cursor == null) {
            return null;
        }
        final int dateColumn = cursor.getColumnIndex("date");
        if (dateColumn == -1) {
            return cursor;
        }

        String[] columns = cursor.getColumnNames();
        List<Object[]> rows = new ArrayList<>(cursor.getCount());
        final List<Long> dates = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        default:
                            row[i] = cursor.getString(i);
                            break;
                    }
                }
                rows.add(row);
                dates.add(inMillis(cursor.isNull(dateColumn) ? 0L : cursor.getLong(dateColumn)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        List<Integer> order = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        // A stable sort, so rows with the same date keep the provider's order.
        Collections.sort(order, (a, b) -> ascending
                ? Long.compare(dates.get(a), dates.get(b))
                : Long.compare(dates.get(b), dates.get(a)));

        MatrixCursor sorted = new MatrixCursor(columns, rows.size());
        for (int index : order) {
            sorted.addRow(rows.get(index));
        }
        return sorted;
    }

    /**
     * Dates below 10^11 can only be seconds (10^11 ms is in 1973), so they are scaled to
     * milliseconds.
     */
    private static long inMillis(long date) {
        return date < 100000000000L ? date * 1000L : date;
    }
}
