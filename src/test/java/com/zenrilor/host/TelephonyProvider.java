package com.zenrilor.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.mms.pdu_alt.PduHeaders;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The device's telephony providers (SmsProvider, MmsProvider and MmsSmsProvider), which Robolectric
 * lacks: a stand-in written for the calls that the app and its android-smsmms library (Transaction,
 * PduPersister) make through ContentResolver, on one SQLite database with Android's tables (sms, pdu,
 * part, addr, threads, canonical_addresses). Messages go in through their folders, a thread is found
 * or made from its recipients as Telephony.Threads.getOrCreateThreadId asks, triggers keep each
 * thread's count, date, snippet, read, error and attachment state as its messages come, change and
 * go, and drop it with its last message, MMS part data lives in files that openFile opens, and each
 * SMS or MMS write notifies its URI and content://mms-sms/. install() registers it.
 */
public class TelephonyProvider extends ContentProvider {

    private static final String TAG = "TelephonyProvider";

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri PART_URI = Uri.parse("content://mms/part");
    private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");

    /** The SMS folders in the order of their type, and the MMS boxes in the order of msg_box. */
    private static final List<String> SMS_BOXES = List.of("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = List.of("", "inbox", "sent", "drafts", "outbox");

    private static final String SMS_COLUMNS = "_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, "
            + "person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, "
            + "status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, "
            + "service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, "
            + "creator TEXT, seen INTEGER DEFAULT 0";
    private static final String PDU_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, "
            + "date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, "
            + "ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, "
            + "rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, "
            + "retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, "
            + "locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT, "
            + "text_only INTEGER DEFAULT 0";
    private static final List<String> SMS_NAMES = names(SMS_COLUMNS);
    private static final List<String> PDU_NAMES = names(PDU_COLUMNS);

    private static final int SMS = 1, SMS_ID = 2, SMS_BOX = 3, SMS_BOX_ID = 4, MMS = 5, MMS_ID = 6, MMS_BOX = 7,
            MMS_BOX_ID = 8, PARTS = 9, PART_ID = 10, MSG_PARTS = 11, MSG_ADDRS = 12, THREAD_ID = 13,
            CONVERSATIONS = 14, CONVERSATION = 15, CANONICAL_ADDRESSES = 16, CANONICAL_ADDRESS = 17, SEARCH = 18;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A child that is added first wins: the exact and numeric paths go before the folder names.
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("sms", "*/#", SMS_BOX_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "part", PARTS);
        MATCHER.addURI("mms", "part/#", PART_ID);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/part", MSG_PARTS);
        MATCHER.addURI("mms", "#/addr", MSG_ADDRS);
        MATCHER.addURI("mms", "*", MMS_BOX);
        MATCHER.addURI("mms", "*/#", MMS_BOX_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
        MATCHER.addURI("mms-sms", "search", SEARCH);
    }

    private SQLiteOpenHelper database;

    /** Registers one provider for the authorities "sms", "mms" and "mms-sms". */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        database = new Database(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<String> path = uri.getPathSegments();
        Cursor cursor;
        Uri notification = MMS_SMS_URI;
        switch (match(uri)) {
            case THREAD_ID -> {
                long threadId = threadId(uri.getQueryParameters("recipient"));
                if (threadId < 0) {
                    return null;
                }
                MatrixCursor ids = new MatrixCursor(new String[]{"_id"});
                ids.addRow(new Object[]{threadId});
                return ids;
            }
            case CONVERSATIONS -> {
                if (!"true".equals(uri.getQueryParameter("simple"))) {
                    return unknown(uri, null);
                }
                cursor = db.query("threads", projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "date DESC" : sortOrder);
            }
            case CONVERSATION -> cursor = conversation(db, path.get(1), projection, selection, selectionArgs, sortOrder);
            case CANONICAL_ADDRESSES -> cursor = db.query("canonical_addresses", projection, selection, selectionArgs,
                    null, null, sortOrder);
            case CANONICAL_ADDRESS -> {
                Where where = new Where(selection, selectionArgs).and("_id = ?", path.get(1));
                cursor = db.query("canonical_addresses", projection, where.sql(), where.args(), null, null, sortOrder);
            }
            case SEARCH -> {
                String like = "%" + uri.getQueryParameter("pattern") + "%";
                // Android matches words of its full-text index; here the text only has to contain the pattern.
                cursor = db.rawQuery("SELECT _id, thread_id, address, body, date, date_sent FROM sms WHERE body LIKE ?"
                        + " UNION ALL SELECT pdu._id, pdu.thread_id, addr.address, part.text, pdu.date, pdu.date_sent"
                        + " FROM pdu JOIN part ON part.mid = pdu._id JOIN addr ON addr.msg_id = pdu._id AND addr.type = ?"
                        + " WHERE part.ct = ? AND part.text LIKE ? ORDER BY thread_id ASC, date DESC",
                        new String[]{like, String.valueOf(PduHeaders.TO), "text/plain", like});
            }
            default -> {
                Target target = target(uri, selection, selectionArgs, true);
                if (target == null) {
                    return unknown(uri, null);
                }
                String order = sortOrder != null ? sortOrder : target.table.equals("part") ? "seq, _id"
                        : target.table.equals("addr") ? null : "date DESC";
                cursor = db.query(target.table, projection, target.where.sql(), target.where.args(), null, null, order);
                notification = target.table.equals("sms") ? SMS_URI : MMS_URI;
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), notification);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        int match = match(uri);
        switch (match) {
            case SMS, SMS_BOX -> {
                Integer type = match == SMS_BOX ? Integer.valueOf(box(uri)) : values.getAsInteger("type");
                values.put("type", type == null ? Telephony.Sms.MESSAGE_TYPE_INBOX : type);
                if (values.getAsLong("date") == null) {
                    values.put("date", System.currentTimeMillis());
                }
                Long threadId = values.getAsLong("thread_id");
                String address = values.getAsString("address");
                if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
                    values.put("thread_id", threadId(List.of(address)));
                }
                if (values.getAsInteger("type") != Telephony.Sms.MESSAGE_TYPE_INBOX) {
                    values.put("read", 1);
                }
                long id = db.insert("sms", null, values);
                if (id < 0) {
                    return null;
                }
                // A draft replaces the thread's other drafts; they go after it is in, so the thread stays.
                String thread = values.getAsString("thread_id");
                if (values.getAsInteger("type") == Telephony.Sms.MESSAGE_TYPE_DRAFT && thread != null) {
                    db.delete("sms", "thread_id = ? AND type = ? AND _id != ?",
                            new String[]{thread, String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT), String.valueOf(id)});
                }
                Uri row = ContentUris.withAppendedId(SMS_URI, id);
                notifyChange(row);
                return row;
            }
            case MMS, MMS_BOX -> {
                Integer box = match == MMS_BOX ? Integer.valueOf(box(uri)) : values.getAsInteger("msg_box");
                if (values.getAsLong("date") == null) {
                    values.put("date", System.currentTimeMillis() / 1000);
                }
                if (!values.containsKey("msg_box") && box != null) {
                    values.put("msg_box", box);
                }
                if (box == null || box != Telephony.Mms.MESSAGE_BOX_INBOX) {
                    values.put("read", 1);
                }
                long id = db.insert("pdu", null, values);
                if (id < 0) {
                    return null;
                }
                Uri row = ContentUris.withAppendedId(MMS_URI, id);
                notifyChange(row);
                return row;
            }
            case MSG_PARTS -> {
                values.put("mid", uri.getPathSegments().get(0));
                long id = db.insert("part", null, values);
                if (id < 0) {
                    return null;
                }
                // Text and SMIL are kept in the row; other parts get a file that openFile opens.
                String type = values.getAsString("ct");
                if (!"text/plain".equals(type) && !"application/smil".equals(type)) {
                    ContentValues data = new ContentValues();
                    data.put("_data", new File(getContext().getDir("parts", Context.MODE_PRIVATE), "PART_" + id).getPath());
                    db.update("part", data, "_id = ?", new String[]{String.valueOf(id)});
                }
                return ContentUris.withAppendedId(PART_URI, id);
            }
            case MSG_ADDRS -> {
                values.put("msg_id", uri.getPathSegments().get(0));
                long id = db.insert("addr", null, values);
                return id < 0 ? null : ContentUris.withAppendedId(uri, id);
            }
            default -> {
                return unknown(uri, null);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        if (match(uri) == CONVERSATION) {
            Where where = new Where(selection, selectionArgs).and("thread_id = ?", uri.getPathSegments().get(1));
            int count = db.update("sms", values, where.sql(), where.args())
                    + db.update("pdu", values, where.sql(), where.args());
            if (count > 0) {
                notifyChange(SMS_URI, MMS_URI);
            }
            return count;
        }
        // As on Android, a folder URI does not limit an update to its folder.
        Target target = target(uri, selection, selectionArgs, false);
        if (target == null) {
            return unknown(uri, 0);
        }
        int count = db.update(target.table, values, target.where.sql(), target.where.args());
        if (count > 0 && target.isMessage()) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        int match = match(uri);
        if (match == CONVERSATION || match == CONVERSATIONS) {
            // A thread's messages (or every message); threads left without any go too.
            Where where = new Where(selection, selectionArgs);
            Where emptied = new Where(null, null);
            if (match == CONVERSATION) {
                where.and("thread_id = ?", uri.getPathSegments().get(1));
                emptied.and("_id = ?", uri.getPathSegments().get(1));
            }
            deleteFiles(db, partsOf(where.sql()), where.args());
            int count = db.delete("sms", where.sql(), where.args()) + db.delete("pdu", where.sql(), where.args());
            emptied.and("_id NOT IN (SELECT thread_id FROM messages WHERE thread_id IS NOT NULL)");
            if (count + db.delete("threads", emptied.sql(), emptied.args()) > 0) {
                notifyChange(SMS_URI, MMS_URI);
            }
            return count;
        }
        Target target = target(uri, selection, selectionArgs, true);
        if (target == null) {
            return unknown(uri, 0);
        }
        String where = target.where.sql();
        if (target.table.equals("pdu")) {
            deleteFiles(db, partsOf(where), target.where.args());
        } else if (target.table.equals("part")) {
            deleteFiles(db, where, target.where.args());
        }
        int count = db.delete(target.table, where, target.where.args());
        if (count > 0 && target.isMessage()) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case SMS, SMS_BOX:
                return "vnd.android-dir/sms";
            case SMS_ID, SMS_BOX_ID:
                return "vnd.android.cursor.item/sms";
            case MMS, MMS_BOX:
                return "vnd.android-dir/mms";
            case MMS_ID, MMS_BOX_ID:
                return "vnd.android/mms";
            case PART_ID:
                try (Cursor part = database.getReadableDatabase().query("part", new String[]{"ct"}, "_id = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, null)) {
                    return part.moveToFirst() ? part.getString(0) : null;
                }
            default:
                return null;
        }
    }

    /** The file of an MMS part (content://mms/part/#), which PduPersister writes and reads. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) == PART_ID) {
            try (Cursor part = database.getReadableDatabase().query("part", new String[]{"_data"}, "_id = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, null)) {
                if (part.moveToFirst() && !part.isNull(0)) {
                    return ParcelFileDescriptor.open(new File(part.getString(0)), ParcelFileDescriptor.parseMode(mode));
                }
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }

    /**
     * The thread of exactly these recipients, made when there is none, as MmsSmsProvider answers
     * content://mms-sms/threadID: each address becomes a canonical address id (a phone number
     * matches a stored one that PhoneNumberUtils.compare takes as the same, an email is kept in
     * lower case) and the thread is the one whose recipient_ids are those ids, sorted and space
     * separated. -1 when no address is given.
     */
    private synchronized long threadId(Collection<String> recipients) {
        SQLiteDatabase db = database.getWritableDatabase();
        Set<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            if (!TextUtils.isEmpty(recipient) && !"insert-address-token".equals(recipient)) {
                ids.add(addressId(db, recipient));
            }
        }
        if (ids.isEmpty()) {
            return -1;
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor thread = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[]{recipientIds})) {
            if (thread.moveToFirst()) {
                return thread.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        values.put("date", now - now % 1000);
        values.put("recipient_ids", recipientIds);
        values.put("type", ids.size() > 1 ? Telephony.Threads.BROADCAST_THREAD : Telephony.Threads.COMMON_THREAD);
        long threadId = db.insert("threads", null, values);
        notifyChange();
        return threadId;
    }

    private static long addressId(SQLiteDatabase db, String address) {
        boolean phoneNumber = Telephony.Mms.isPhoneNumber(address);
        String refined = Telephony.Mms.isEmailAddress(address) ? address.toLowerCase(Locale.ROOT) : address;
        try (Cursor known = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, "_id")) {
            while (known.moveToNext()) {
                String other = known.getString(1);
                if (refined.equals(other) || phoneNumber && PhoneNumberUtils.compare(other, refined)) {
                    return known.getLong(0);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", refined);
        return db.insert("canonical_addresses", null, values);
    }

    /**
     * The SMS and MMS of a thread (content://mms-sms/conversations/#) as MmsSmsProvider gives them:
     * drafts left out, only the MMS types shown in a conversation, each row with its transport_type
     * ("sms" or "mms") and normalized_date (MMS dates are seconds), columns one table lacks as null,
     * oldest first unless a sort order is given.
     */
    private static Cursor conversation(SQLiteDatabase db, String threadId, String[] projection, String selection,
                                       String[] selectionArgs, String sortOrder) {
        Set<String> columns = new LinkedHashSet<>(projection != null ? Arrays.asList(projection) : SMS_NAMES);
        if (projection == null) {
            columns.addAll(PDU_NAMES);
        }
        columns.removeAll(List.of("transport_type", "normalized_date"));
        Where sms = new Where(selection, selectionArgs).and("thread_id = ?", threadId)
                .and("type != ?", Telephony.Sms.MESSAGE_TYPE_DRAFT);
        Where mms = new Where(selection, selectionArgs).and("thread_id = ?", threadId)
                .and("msg_box != ?", Telephony.Mms.MESSAGE_BOX_DRAFTS)
                .and("m_type IN (?, ?, ?)", PduHeaders.MESSAGE_TYPE_SEND_REQ, PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND,
                        PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM ("
                + select("sms", "date", SMS_NAMES, columns, sms) + " UNION ALL "
                + select("mms", "date * 1000", PDU_NAMES, columns, mms) + ") ORDER BY "
                + (sortOrder == null ? "normalized_date ASC" : sortOrder);
        List<String> args = new ArrayList<>(Arrays.asList(sms.args()));
        args.addAll(Arrays.asList(mms.args()));
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    private static String select(String transport, String normalizedDate, List<String> names, Set<String> columns,
                                 Where where) {
        StringBuilder sql = new StringBuilder("SELECT '").append(transport).append("' AS transport_type, ")
                .append(normalizedDate).append(" AS normalized_date");
        for (String column : columns) {
            sql.append(", ").append(names.contains(column) ? column : "NULL AS " + column);
        }
        return sql.append(" FROM ").append(transport.equals("sms") ? "sms" : "pdu").append(" WHERE ")
                .append(where.sql()).toString();
    }

    /** The table an sms or mms URI names and its rows: by id, by message, and for a folder (filterBox) by box. */
    private static Target target(Uri uri, String selection, String[] selectionArgs, boolean filterBox) {
        List<String> path = uri.getPathSegments();
        Where where = new Where(selection, selectionArgs);
        int match = match(uri);
        String table = switch (match) {
            case SMS, SMS_ID, SMS_BOX, SMS_BOX_ID -> "sms";
            case MMS, MMS_ID, MMS_BOX, MMS_BOX_ID -> "pdu";
            case PARTS, PART_ID, MSG_PARTS -> "part";
            case MSG_ADDRS -> "addr";
            default -> null;
        };
        switch (match) {
            case SMS_ID, MMS_ID -> where.and("_id = ?", path.get(0));
            case SMS_BOX_ID, MMS_BOX_ID, PART_ID -> where.and("_id = ?", path.get(1));
            case MSG_PARTS -> where.and("mid = ?", path.get(0));
            case MSG_ADDRS -> where.and("msg_id = ?", path.get(0));
            default -> { }
        }
        if (filterBox && (match == SMS_BOX || match == SMS_BOX_ID)) {
            where.and("type = ?", box(uri));
        } else if (filterBox && (match == MMS_BOX || match == MMS_BOX_ID)) {
            where.and("msg_box = ?", box(uri));
        }
        return table == null ? null : new Target(table, where);
    }

    /** The match of the URI, with a folder name that is not one of Android's as no match. */
    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        boolean folder = match == SMS_BOX || match == SMS_BOX_ID || match == MMS_BOX || match == MMS_BOX_ID;
        return folder && box(uri) <= 0 ? UriMatcher.NO_MATCH : match;
    }

    /** The type (SMS) or msg_box (MMS) of the folder the URI's first segment names, -1 for none. */
    private static int box(Uri uri) {
        List<String> boxes = "sms".equals(uri.getAuthority()) ? SMS_BOXES : MMS_BOXES;
        return uri.getPathSegments().isEmpty() ? -1 : boxes.indexOf(uri.getPathSegments().get(0));
    }

    /** The selection of the parts of the MMS that the pdu selection picks (all for none). */
    private static String partsOf(String pduSelection) {
        return "mid IN (SELECT _id FROM pdu" + (pduSelection == null ? "" : " WHERE " + pduSelection) + ")";
    }

    /** Deletes the data files of the parts that the selection picks, before their rows go. */
    private static void deleteFiles(SQLiteDatabase db, String partSelection, String[] args) {
        try (Cursor parts = db.query("part", new String[]{"_data"}, partSelection, args, null, null, null)) {
            while (parts.moveToNext()) {
                if (!parts.isNull(0)) {
                    new File(parts.getString(0)).delete();
                }
            }
        }
    }

    /** Notifies the URIs and content://mms-sms/, which the thread lists and the cursors of mms-sms watch. */
    private void notifyChange(Uri... uris) {
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri uri : uris) {
            resolver.notifyChange(uri, null);
        }
        resolver.notifyChange(MMS_SMS_URI, null);
    }

    private static <T> T unknown(Uri uri, T answer) {
        Log.w(TAG, "Not a URI of the telephony providers' that the app uses: " + uri);
        return answer;
    }

    private static List<String> names(String columns) {
        List<String> names = new ArrayList<>();
        for (String column : columns.split(",")) {
            names.add(column.trim().split(" ")[0]);
        }
        return names;
    }

    /** A table and the rows of it that a URI names. */
    private record Target(String table, Where where) {
        boolean isMessage() {
            return table.equals("sms") || table.equals("pdu");
        }
    }

    /** The caller's selection and its arguments, to which the URI's own conditions are added as parameters. */
    static final class Where {
        private final StringBuilder sql = new StringBuilder();
        private final List<String> args = new ArrayList<>();

        Where(String selection, String[] selectionArgs) {
            if (!TextUtils.isEmpty(selection)) {
                sql.append('(').append(selection).append(')');
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
        }

        Where and(String clause, Object... values) {
            sql.append(sql.length() == 0 ? "" : " AND ").append(clause);
            for (Object value : values) {
                args.add(String.valueOf(value));
            }
            return this;
        }

        String sql() {
            return sql.length() == 0 ? null : sql.toString();
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }

    /** Android's telephony tables, and the triggers that keep the threads in step with their messages. */
    private static final class Database extends SQLiteOpenHelper {

        Database(Context context) {
            super(context, "telephony.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sms (" + SMS_COLUMNS + ")");
            db.execSQL("CREATE TABLE pdu (" + PDU_COLUMNS + ")");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, "
                    + "ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, "
                    + "_data TEXT, text TEXT)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT, "
                    + "type INTEGER, charset INTEGER)");
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, "
                    + "message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, "
                    + "read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, "
                    + "has_attachment INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            // Every message with its date in milliseconds and the snippet it gives its thread.
            db.execSQL("CREATE VIEW messages AS SELECT thread_id, date AS d, body AS s, 0 AS cs FROM sms"
                    + " UNION ALL SELECT thread_id, date * 1000, sub, sub_cs FROM pdu");
            for (String table : List.of("sms", "pdu")) {
                db.execSQL("CREATE TRIGGER " + table + "_inserted AFTER INSERT ON " + table + " BEGIN "
                        + refresh("new.thread_id") + " END");
                db.execSQL("CREATE TRIGGER " + table + "_updated AFTER UPDATE ON " + table + " BEGIN "
                        + refresh("old.thread_id") + drop("old.thread_id") + refresh("new.thread_id") + " END");
                db.execSQL("CREATE TRIGGER " + table + "_deleted AFTER DELETE ON " + table + " BEGIN "
                        + refresh("old.thread_id") + drop("old.thread_id") + " END");
            }
            db.execSQL("CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN "
                    + "DELETE FROM part WHERE mid = old._id; DELETE FROM addr WHERE msg_id = old._id; END");
            String added = "(SELECT thread_id FROM pdu WHERE _id = new.mid)";
            String removed = "(SELECT thread_id FROM pdu WHERE _id = old.mid)";
            db.execSQL("CREATE TRIGGER part_inserted AFTER INSERT ON part BEGIN " + refresh(added) + " END");
            db.execSQL("CREATE TRIGGER part_updated AFTER UPDATE ON part BEGIN "
                    + refresh(removed) + refresh(added) + " END");
            db.execSQL("CREATE TRIGGER part_deleted AFTER DELETE ON part BEGIN " + refresh(removed) + " END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Brings the thread (an SQL expression) in step with its messages: the count without drafts,
         * the date and snippet of the newest, read while none is unread, the error of a failed one,
         * and whether an MMS has a part other than text and SMIL.
         */
        private static String refresh(String thread) {
            return """
                    UPDATE threads SET
                        message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = %1$s AND type != 3)
                            + (SELECT COUNT(*) FROM pdu WHERE thread_id = %1$s AND msg_box != 3
                                AND m_type IN (128, 130, 132)),
                        date = COALESCE((SELECT MAX(d) FROM messages WHERE thread_id = %1$s), date),
                        snippet = (SELECT s FROM messages WHERE thread_id = %1$s ORDER BY d DESC LIMIT 1),
                        snippet_cs = COALESCE((SELECT cs FROM messages WHERE thread_id = %1$s ORDER BY d DESC LIMIT 1), 0),
                        read = NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = %1$s AND read = 0)
                            AND NOT EXISTS (SELECT 1 FROM pdu WHERE thread_id = %1$s AND read = 0
                                AND m_type IN (128, 130, 132)),
                        error = EXISTS (SELECT 1 FROM sms WHERE thread_id = %1$s AND type = 5)
                            OR EXISTS (SELECT 1 FROM pdu WHERE thread_id = %1$s AND msg_box = 5),
                        has_attachment = EXISTS (SELECT 1 FROM part JOIN pdu ON pdu._id = part.mid
                            WHERE pdu.thread_id = %1$s AND part.ct NOT IN ('text/plain', 'application/smil'))
                    WHERE _id = %1$s;
                    """.formatted(thread);
        }

        /** Deletes the thread once it has no message left. */
        private static String drop(String thread) {
            return "DELETE FROM threads WHERE _id = %1$s AND NOT EXISTS (SELECT 1 FROM messages WHERE thread_id = %1$s);"
                    .formatted(thread);
        }
    }
}
