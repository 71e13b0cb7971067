package com.zenrilor.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/**
 * The device's contacts provider (authority com.android.contacts), which Robolectric lacks: a stand-in
 * written for the calls that the app and its chips library make through ContentResolver, on SQLite
 * tables raw_contacts, data and groups. Each raw contact is its own contact (same id, lookup key "0r"
 * + id, the profile in Android's profile id range); views give contacts, raw contacts, data rows,
 * entities and phone look-ups the columns of ContactsContract, the display name taken from the best
 * data row as Android takes it. A look-up matches numbers as PhoneNumberUtils.compare does, a phone
 * filter name word prefixes or dialled digits; a contact's photo and vCard can be opened. As on a
 * device, reads need READ_CONTACTS and writes WRITE_CONTACTS, a batch is one transaction, and a write
 * notifies the authority's URI. install() registers it; add() saves a contact as a person would.
 */
public class ContactsProvider extends ContentProvider {

    private static final String TAG = "ContactsProvider";

    private static final String NAME = StructuredName.CONTENT_ITEM_TYPE, PHONE = Phone.CONTENT_ITEM_TYPE;
    /** The display_name_source of a data row (0 for one a display name is not taken from). */
    private static final String SOURCE = "CASE d.mimetype WHEN '" + NAME + "' THEN 40 WHEN '"
            + Nickname.CONTENT_ITEM_TYPE + "' THEN 35 WHEN '" + Organization.CONTENT_ITEM_TYPE + "' THEN 30 WHEN '"
            + PHONE + "' THEN 20 WHEN '" + Email.CONTENT_ITEM_TYPE + "' THEN 10 ELSE 0 END";
    private static final String NOW = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)";

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, CONTACT_DATA = 4, CONTACT_ENTITIES = 5,
            VCARD = 6, RAW_CONTACTS = 7, RAW_CONTACT = 8, RAW_CONTACT_DATA = 9, DATA = 10, DATA_ID = 11, PHONES = 12,
            PHONE_ID = 13, PHONES_FILTER = 14, EMAILS_LOOKUP = 15, PHONE_LOOKUP = 16, GROUPS = 17,
            DIRECTORIES = 18, PROFILE = 19, PROFILE_DATA = 20, PROFILE_RAW_CONTACTS = 21, PROFILE_RAW_CONTACT = 22,
            PROFILE_RAW_CONTACT_DATA = 23;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        addUri("contacts", CONTACTS);
        addUri("contacts/#", CONTACT);
        addUri("contacts/#/photo", CONTACT_PHOTO);
        addUri("contacts/#/data", CONTACT_DATA);
        addUri("contacts/#/entities", CONTACT_ENTITIES);
        addUri("contacts/as_vcard/*", VCARD);
        // Lookup URIs are read as the contacts/ID URIs they resolve to; these give only their type.
        addUri("contacts/lookup/*", CONTACT);
        addUri("contacts/lookup/*/#", CONTACT);
        addUri("raw_contacts", RAW_CONTACTS);
        addUri("raw_contacts/#", RAW_CONTACT);
        addUri("raw_contacts/#/data", RAW_CONTACT_DATA);
        addUri("data", DATA);
        addUri("data/#", DATA_ID);
        addUri("data/phones", PHONES);
        addUri("data/phones/#", PHONE_ID);
        addUri("data/phones/filter", PHONES_FILTER);
        addUri("data/phones/filter/*", PHONES_FILTER);
        addUri("data/emails/lookup/*", EMAILS_LOOKUP);
        addUri("phone_lookup", PHONE_LOOKUP);
        addUri("phone_lookup/*", PHONE_LOOKUP);
        addUri("groups", GROUPS);
        addUri("directories", DIRECTORIES);
        addUri("profile", PROFILE);
        addUri("profile/data", PROFILE_DATA);
        addUri("profile/raw_contacts", PROFILE_RAW_CONTACTS);
        addUri("profile/raw_contacts/#", PROFILE_RAW_CONTACT);
        addUri("profile/raw_contacts/#/data", PROFILE_RAW_CONTACT_DATA);
    }

    private static void addUri(String path, int match) {
        MATCHER.addURI(ContactsContract.AUTHORITY, path, match);
    }

    /** Set while the host itself writes, as the Contacts app would, with no need of the app's permissions. */
    private static final ThreadLocal<Boolean> HOST = ThreadLocal.withInitial(() -> false);

    private SQLiteOpenHelper database;
    private final Map<String, Set<String>> columns = new HashMap<>();
    private boolean batching;
    private boolean pending;

    /** Registers the provider for the authority "com.android.contacts". */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(ContactsProvider.class).create(info);
    }

    /** The phone row of the contact with this name, as a phone number picker returns it. */
    public static Uri phoneUri(android.content.Context context, String name) {
        try (android.database.Cursor phone = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone._ID},
                Phone.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            if (phone == null || !phone.moveToFirst()) throw new IllegalArgumentException("no phone of " + name);
            return ContentUris.withAppendedId(Phone.CONTENT_URI, phone.getLong(0));
        }
    }

    /** The contact a person picks by its name in the system's contact picker. */
    public static Uri uri(android.content.Context context, String name) {
        try (android.database.Cursor contact = context.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID},
                Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            if (contact == null || !contact.moveToFirst()) throw new IllegalArgumentException("no contact " + name);
            return ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getLong(0));
        }
    }

    /** Saves a contact as a person does: one batch of a local raw contact (a favourite if starred), its name and its mobile number. */
    public static Uri add(String name, String number, boolean starred) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.STARRED, starred ? 1 : 0)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, NAME)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, PHONE)
                .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        HOST.set(true);
        try {
            ContentProviderResult[] results = RuntimeEnvironment.getApplication().getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, operations);
            return ContentUris.withAppendedId(Contacts.CONTENT_URI, ContentUris.parseId(results[0].uri));
        } finally {
            HOST.set(false);
        }
    }

    @Override
    public boolean onCreate() {
        database = new Database(getContext());
        SQLiteDatabase db = database.getWritableDatabase();
        for (String table : List.of("raw_contacts", "data", "contact_groups", "directories", "raw_contacts_view",
                "contacts_view", "data_view", "entities_view", "phone_lookup_view")) {
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            names.addAll(names(db, table));
            columns.put(table, names);
        }
        return true;
    }

    /** The rows a URI names, with the columns asked for; one its view lacks comes as null, not as an error. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(uri, Manifest.permission.READ_CONTACTS);
        SQLiteDatabase db = database.getReadableDatabase();
        Uri resolved = resolve(db, uri);
        int match = MATCHER.match(resolved);
        Target target = target(db, resolved, match, selection, selectionArgs);
        if (target == null) {
            return unknown(uri, null);
        }
        String[] asked = projection == null ? null : projection.clone();
        for (int i = 0; asked != null && i < asked.length; i++) {
            if (asked[i].matches("\\w+") && !columns.get(target.view).contains(asked[i])) {
                asked[i] = "NULL AS " + asked[i];
            }
        }
        String limit = resolved.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY);
        String order = sortOrder == null && match == PHONES_FILTER ? "display_name, contact_id, is_super_primary DESC"
                : sortOrder;
        Cursor cursor = db.query(target.view, asked, target.where.sql(), target.where.args(), null, null, order,
                limit != null && limit.matches("\\d+") ? limit : null);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        enforce(uri, Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        List<String> path = uri.getPathSegments();
        int match = MATCHER.match(uri);
        switch (match) {
            case RAW_CONTACTS, PROFILE_RAW_CONTACTS -> {
                boolean profile = match == PROFILE_RAW_CONTACTS;
                ContentValues row = known("raw_contacts", values);
                row.put("_id", nextId(db, "raw_contacts", profile));
                row.put("is_user_profile", profile ? 1 : 0);
                long id = db.insert("raw_contacts", null, row);
                if (id > 0) {
                    openedAsStreams(id);
                }
                return inserted(profile ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI, id);
            }
            case DATA, RAW_CONTACT_DATA, PROFILE_RAW_CONTACT_DATA -> {
                if (match != DATA) {
                    values.put(Data.RAW_CONTACT_ID, path.get(path.size() - 2));
                }
                Long rawContactId = values.getAsLong(Data.RAW_CONTACT_ID);
                String mimetype = values.getAsString(Data.MIMETYPE);
                if (rawContactId == null || TextUtils.isEmpty(mimetype)) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required: " + values);
                }
                ContentValues row = known("data", values);
                derive(mimetype, row);
                row.put("_id", nextId(db, "data", ContactsContract.isProfileId(rawContactId)));
                return inserted(Data.CONTENT_URI, db.insert("data", null, row));
            }
            case GROUPS -> {
                return inserted(ContactsContract.Groups.CONTENT_URI,
                        db.insert("contact_groups", null, known("contact_groups", values)));
            }
            default -> {
                return unknown(uri, null);
            }
        }
    }

    /** Updates the rows a URI names; a contact's columns are its raw contact's, a data row is completed again. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        Target target = writable(db, uri, selection, selectionArgs);
        String table = target == null ? null : target.table();
        if (table == null) {
            return unknown(uri, 0);
        }
        int count = 0;
        try (Cursor rows = db.query(target.view, new String[]{"_id", table.equals("data") ? "mimetype" : "NULL"},
                target.where.sql(), target.where.args(), null, null, null)) {
            while (rows.moveToNext()) {
                ContentValues row = known(table, values);
                derive(rows.getString(1), row);
                count += row.size() == 0 ? 0 : db.update(table, row, "_id = ?", new String[]{rows.getString(0)});
            }
        }
        if (count > 0) {
            changed();
        }
        return count;
    }

    /** Deletes the rows a URI names: a local contact at once with its data, a group with its memberships. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        Target target = writable(db, uri, selection, selectionArgs);
        String table = target == null ? null : target.table();
        if (table == null) {
            return unknown(uri, 0);
        }
        String where = target.where.sql() == null ? "" : " WHERE " + target.where.sql();
        int count = db.delete(table, "_id IN (SELECT _id FROM " + target.view + where + ")", target.where.args());
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        batching = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            batching = false;
            if (pending) {
                pending = false;
                changed();
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return switch (MATCHER.match(uri)) {
            case CONTACTS -> Contacts.CONTENT_TYPE;
            case CONTACT, PROFILE -> Contacts.CONTENT_ITEM_TYPE;
            case VCARD -> Contacts.CONTENT_VCARD_TYPE;
            case CONTACT_PHOTO -> "image/jpeg";
            case RAW_CONTACTS, PROFILE_RAW_CONTACTS -> RawContacts.CONTENT_TYPE;
            case RAW_CONTACT, PROFILE_RAW_CONTACT -> RawContacts.CONTENT_ITEM_TYPE;
            case PHONES, PHONES_FILTER -> Phone.CONTENT_TYPE;
            case PHONE_ID -> PHONE;
            case PHONE_LOOKUP -> ContactsContract.PhoneLookup.CONTENT_TYPE;
            default -> null;
        };
    }

    /** The photo (contacts/#/photo) or vCard (contacts/as_vcard/KEY) a URI names, or null. */
    private byte[] file(Uri uri) {
        enforce(uri, Manifest.permission.READ_CONTACTS);
        SQLiteDatabase db = database.getReadableDatabase();
        Uri resolved = resolve(db, uri);
        int match = MATCHER.match(resolved);
        if (match == VCARD) {
            return vcard(db, resolved.getLastPathSegment()).getBytes(StandardCharsets.UTF_8);
        }
        try (Cursor photo = db.rawQuery("SELECT data15 FROM data WHERE _id = (SELECT photo_id FROM contacts_view"
                + " WHERE _id = ?)", new String[]{match == CONTACT_PHOTO ? resolved.getPathSegments().get(1) : "0"})) {
            return photo.moveToFirst() ? photo.getBlob(0) : null;
        }
    }

    /**
     * Gives ContentResolver.openInputStream the new contact's photo and vCard as streams read when
     * opened, as a provider's files (openFile) cannot be closed under Robolectric on Java 17. Its
     * display photo has no file, as on Android for a photo of thumbnail size.
     */
    private void openedAsStreams(long id) {
        ShadowContentResolver resolver = Shadow.extract(getContext().getContentResolver());
        Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        for (Uri uri : List.of(Uri.withAppendedPath(contact, Contacts.Photo.CONTENT_DIRECTORY),
                Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, "0r" + id))) {
            resolver.registerInputStreamSupplier(uri, () -> {
                byte[] bytes = file(uri);
                return bytes == null ? null : new ByteArrayInputStream(bytes);
            });
        }
    }

    private Target writable(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        enforce(uri, Manifest.permission.WRITE_CONTACTS);
        Uri resolved = resolve(db, uri);
        return target(db, resolved, MATCHER.match(resolved), selection, selectionArgs);
    }

    /** The view a URI reads and the rows of it that the URI and the caller's selection name. */
    private static Target target(SQLiteDatabase db, Uri uri, int match, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        TelephonyProvider.Where where = new TelephonyProvider.Where(selection, selectionArgs);
        String phones = "SELECT _id, display_name, data1 FROM data_view WHERE mimetype = '" + PHONE + "'";
        return switch (match) {
            case CONTACTS, PROFILE -> new Target("contacts_view",
                    where.and("is_user_profile = ?", match == PROFILE ? 1 : 0));
            case CONTACT -> new Target("contacts_view", where.and("_id = ?", last));
            case CONTACT_PHOTO -> new Target("data_view",
                    where.and("_id = (SELECT photo_id FROM contacts_view WHERE _id = ?)", path.get(1)));
            case CONTACT_DATA -> new Target("data_view", where.and("contact_id = ?", path.get(1)));
            case CONTACT_ENTITIES -> new Target("entities_view", where.and("contact_id = ?", path.get(1)));
            case RAW_CONTACTS, PROFILE_RAW_CONTACTS -> new Target("raw_contacts_view",
                    where.and("is_user_profile = ?", match == PROFILE_RAW_CONTACTS ? 1 : 0));
            case RAW_CONTACT, PROFILE_RAW_CONTACT -> new Target("raw_contacts_view", where.and("_id = ?", last));
            case RAW_CONTACT_DATA, PROFILE_RAW_CONTACT_DATA -> new Target("data_view",
                    where.and("raw_contact_id = ?", path.get(path.size() - 2)));
            case DATA, PROFILE_DATA -> new Target("data_view",
                    where.and("is_user_profile = ?", match == PROFILE_DATA ? 1 : 0));
            case DATA_ID -> new Target("data_view", where.and("_id = ?", last));
            case PHONES -> new Target("data_view", where.and("mimetype = ? AND is_user_profile = 0", PHONE));
            case PHONE_ID -> new Target("data_view", where.and("mimetype = ? AND _id = ?", PHONE, last));
            case PHONES_FILTER -> new Target("data_view", where.and("mimetype = ? AND is_user_profile = 0 AND _id IN "
                    + ids(db, phones, (name, number) -> named(name, segment(path, 3))
                    || dialed(number, segment(path, 3))), PHONE));
            case EMAILS_LOOKUP -> new Target("data_view", where.and("mimetype = ? AND is_user_profile = 0 AND "
                    + "UPPER(data1) = UPPER(?)", Email.CONTENT_ITEM_TYPE, last));
            // As on Android, a look-up leaves out the caller's selection.
            case PHONE_LOOKUP -> new Target("phone_lookup_view", new TelephonyProvider.Where(null, null).and("is_user_profile = 0 AND "
                    + "data_id IN " + ids(db, phones, (name, number) -> !segment(path, 1).isEmpty() && number != null
                    && PhoneNumberUtils.compare(number, segment(path, 1)))));
            case GROUPS -> new Target("contact_groups", where);
            case DIRECTORIES -> new Target("directories", where);
            default -> null;
        };
    }

    /** A lookup URI (contacts/lookup/KEY[/ID][/...]) as contacts/ID of the contact with that key, 0 for none. */
    private static Uri resolve(SQLiteDatabase db, Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !path.get(0).equals("contacts") || !path.get(1).equals("lookup")) {
            return uri;
        }
        long id = 0;
        try (Cursor contact = db.rawQuery("SELECT _id FROM contacts_view WHERE lookup = ?",
                new String[]{path.get(2)})) {
            if (contact.moveToFirst()) {
                id = contact.getLong(0);
            }
        }
        Uri.Builder builder = ContentUris.withAppendedId(Contacts.CONTENT_URI, id).buildUpon();
        boolean withId = path.size() > 3 && TextUtils.isDigitsOnly(path.get(3));
        for (String segment : path.subList(withId ? 4 : 3, path.size())) {
            builder.appendPath(segment);
        }
        return builder.encodedQuery(uri.getEncodedQuery()).build();
    }

    /** The ids (column 0) of the query's rows whose name and value (columns 1 and 2) pass, as an SQL list. */
    private static String ids(SQLiteDatabase db, String sql, BiPredicate<String, String> test) {
        List<String> ids = new ArrayList<>();
        try (Cursor rows = db.rawQuery(sql, null)) {
            while (rows.moveToNext()) {
                if (test.test(rows.getString(1), rows.getString(2))) {
                    ids.add(rows.getString(0));
                }
            }
        }
        return "(" + String.join(", ", ids) + ")";
    }

    private static String segment(List<String> path, int index) {
        return path.size() > index ? path.get(index) : "";
    }

    /** Whether each word of the filter starts a word of the name, as Android's search index matches names. */
    private static boolean named(String name, String filter) {
        String separators = "[^\\p{L}\\p{N}]+";
        List<String> words = Arrays.asList((name == null ? "" : name).toLowerCase(Locale.ROOT).split(separators));
        boolean any = false;
        for (String part : filter.toLowerCase(Locale.ROOT).split(separators)) {
            any |= !part.isEmpty();
            if (!part.isEmpty() && words.stream().noneMatch(word -> word.startsWith(part))) {
                return false;
            }
        }
        return any;
    }

    /** Whether the number, plain or in E.164, starts with the filter's digits (its letters as on a keypad). */
    private static boolean dialed(String number, String filter) {
        String digits = PhoneNumberUtils.normalizeNumber(filter);
        if (digits.isEmpty() || number == null) {
            return false;
        }
        String e164 = e164(number);
        return PhoneNumberUtils.normalizeNumber(number).startsWith(digits) || e164 != null && e164.startsWith(digits);
    }

    private static String e164(String number) {
        String country = Locale.getDefault().getCountry();
        return PhoneNumberUtils.formatNumberToE164(number, country.isEmpty() ? "US" : country);
    }

    /** Completes a data row as Android does: a name's display name from its parts, a phone's E.164 form. */
    private static void derive(String mimetype, ContentValues row) {
        if (NAME.equals(mimetype)) {
            String display = row.getAsString(StructuredName.DISPLAY_NAME);
            List<String> parts = new ArrayList<>();
            for (String key : List.of("data4", "data2", "data5", "data3", "data6")) {
                if (!TextUtils.isEmpty(row.getAsString(key))) {
                    parts.add(row.getAsString(key));
                }
            }
            if (TextUtils.isEmpty(display) && !parts.isEmpty()) {
                row.put(StructuredName.DISPLAY_NAME, String.join(" ", parts));
            }
        } else if (PHONE.equals(mimetype) && row.containsKey(Phone.NUMBER)
                && !row.containsKey(Phone.NORMALIZED_NUMBER)) {
            String number = row.getAsString(Phone.NUMBER);
            row.put(Phone.NORMALIZED_NUMBER, number == null ? null : e164(number));
        }
    }

    /** The contact with this lookup key as a vCard 2.1 (empty when there is none), as Android exports it. */
    private static String vcard(SQLiteDatabase db, String lookup) {
        StringBuilder card = new StringBuilder();
        try (Cursor row = db.rawQuery("SELECT mimetype, data1, data2, data3, data4, data5, data6 FROM data_view"
                + " WHERE lookup = ? ORDER BY _id", new String[]{lookup})) {
            while (row.moveToNext()) {
                String[] d = new String[7];
                for (int i = 1; i < d.length; i++) {
                    d[i] = row.isNull(i) ? "" : row.getString(i).replace(";", "\\;");
                }
                int type = row.isNull(2) ? 0 : row.getInt(2);
                switch (row.getString(0)) {
                    case NAME -> card.append(line("N", String.join(";", d[3], d[2], d[5], d[4], d[6])))
                            .append(line("FN", d[1]));
                    case PHONE -> card.append(line("TEL;" + (type > 0 && type < 8 ? List.of("HOME", "CELL", "WORK",
                            "WORK;FAX", "HOME;FAX", "PAGER", "VOICE").get(type - 1) : "VOICE"), d[1]));
                    case Email.CONTENT_ITEM_TYPE -> card.append(line("EMAIL"
                            + (type == Email.TYPE_HOME ? ";HOME" : type == Email.TYPE_WORK ? ";WORK" : ""), d[1]));
                    case Organization.CONTENT_ITEM_TYPE -> card.append(line("ORG",
                            d[1] + (d[5].isEmpty() ? "" : ";" + d[5])));
                    default -> { }
                }
            }
        }
        return card.length() == 0 ? "" : "BEGIN:VCARD\r\nVERSION:2.1\r\n" + card + "END:VCARD\r\n";
    }

    /** A vCard 2.1 line; a value beyond printable ASCII goes as quoted-printable UTF-8. */
    private static String line(String name, String value) {
        if (value.matches("[\\x20-\\x7e]*")) {
            return name + ":" + value + "\r\n";
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            encoded.append(c > 32 && c < 127 && c != '=' ? String.valueOf((char) c) : String.format("=%02X", c));
        }
        return name + ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:" + encoded + "\r\n";
    }

    /** The next id of a raw contact or data row, from Profile.MIN_ID on for the profile's, else below it. */
    private static long nextId(SQLiteDatabase db, String table, boolean profile) {
        try (Cursor max = db.rawQuery("SELECT MAX(_id) FROM " + table + " WHERE _id " + (profile ? ">=" : "<") + " ?",
                new String[]{String.valueOf(Profile.MIN_ID)})) {
            return max.moveToFirst() && !max.isNull(0) ? max.getLong(0) + 1 : profile ? Profile.MIN_ID : 1;
        }
    }

    /** The values that the table has columns for, but _id. */
    private ContentValues known(String table, ContentValues values) {
        ContentValues kept = new ContentValues(values);
        for (String key : values.keySet()) {
            if (!columns.get(table).contains(key) || key.equals("_id")) {
                kept.remove(key);
            }
        }
        return kept;
    }

    private Uri inserted(Uri base, long id) {
        if (id < 0) {
            return null;
        }
        changed();
        return ContentUris.withAppendedId(base, id);
    }

    private void enforce(Uri uri, String permission) {
        if (!HOST.get() && getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            String access = permission.endsWith("READ_CONTACTS") ? "reading" : "writing";
            throw new SecurityException("Permission Denial: " + access + " com.android.providers.contacts"
                    + ".ContactsProvider2 uri " + uri + " requires " + permission + ", or grantUriPermission()");
        }
    }

    /**
     * Notifies the authority's URI, once for a batch. Android then tells the observers of every URI
     * below it, Robolectric only those of the URI and above, so the contacts and profile URIs that
     * the app observes are notified too.
     */
    private void changed() {
        if (batching) {
            pending = true;
            return;
        }
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri uri : List.of(ContactsContract.AUTHORITY_URI, Contacts.CONTENT_URI, Profile.CONTENT_URI)) {
            resolver.notifyChange(uri, null);
        }
    }

    private static <T> T unknown(Uri uri, T answer) {
        Log.w(TAG, "Not a URI of the contacts provider's that the app uses: " + uri);
        return answer;
    }

    private static List<String> names(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (info.moveToNext()) {
                names.add(info.getString(info.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    /** A view and the rows of it that a URI names; the table behind it, if it can be written. */
    private record Target(String view, TelephonyProvider.Where where) {
        String table() {
            return switch (view) {
                case "contacts_view", "raw_contacts_view" -> "raw_contacts";
                case "data_view" -> "data";
                case "contact_groups" -> "contact_groups";
                default -> null;
            };
        }
    }

    /**
     * The tables and the views that give each URI its columns: raw_contacts_view a raw contact with its
     * contact's columns, contacts_view those not deleted, data_view data rows with them, and entities_view
     * and phone_lookup_view data rows keyed by contact. Triggers stamp a contact's changes and drop the
     * data of a deleted raw contact and the memberships of a deleted group.
     */
    private static final class Database extends SQLiteOpenHelper {

        Database(Context context) {
            super(context, "contacts2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("""
                    CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,
                        data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 1,
                        deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0,
                        times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,
                        send_to_voicemail INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0,
                        is_user_profile INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER DEFAULT (%s))"""
                    .formatted(NOW));
            db.execSQL("""
                    CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,
                        is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,
                        is_read_only INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,
                        data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,
                        data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT,
                        data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)""");
            db.execSQL("""
                    CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,
                        system_id TEXT, sourceid TEXT, account_name TEXT, account_type TEXT, data_set TEXT,
                        group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1,
                        auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0,
                        dirty INTEGER DEFAULT 1, version INTEGER DEFAULT 1)""");
            // The default directory and the local invisible one, which every device has.
            db.execSQL("""
                    CREATE TABLE directories (_id INTEGER PRIMARY KEY, packageName TEXT, typeResourceId INTEGER,
                        displayName TEXT, accountType TEXT, accountName TEXT, exportSupport INTEGER,
                        shortcutSupport INTEGER, photoSupport INTEGER, authority TEXT)""");
            db.execSQL("""
                    INSERT INTO directories (_id, packageName, typeResourceId, exportSupport, shortcutSupport,
                        photoSupport, authority)
                    VALUES (0, 'com.android.providers.contacts', 0, 0, 2, 3, 'com.android.contacts'),
                        (1, 'com.android.providers.contacts', 0, 0, 2, 3, 'com.android.contacts')""");
            // A raw contact's display name is the best of its data rows, as SOURCE ranks them.
            String best = ("FROM data d WHERE d.raw_contact_id = r._id AND %1$s > 0 AND d.data1 != '' "
                    + "ORDER BY %1$s DESC, d.is_primary DESC, d._id LIMIT 1").formatted(SOURCE);
            db.execSQL("""
                    CREATE VIEW raw_contacts_view AS SELECT *, display_name AS display_name_primary,
                        COALESCE(alt_name, display_name) AS display_name_alt, display_name AS sort_key,
                        COALESCE(alt_name, display_name) AS sort_key_alt,
                        UPPER(SUBSTR(display_name, 1, 1)) AS phonebook_label,
                        UPPER(SUBSTR(COALESCE(alt_name, display_name), 1, 1)) AS phonebook_label_alt,
                        is_user_profile AS raw_contact_is_user_profile, _id AS name_raw_contact_id,
                        NULL AS photo_file_id, %2$s AS photo_uri, %2$s AS photo_thumb_uri, 1 AS in_visible_group,
                        1 AS in_default_directory
                    FROM (SELECT r.*, r._id AS contact_id, '0r' || r._id AS lookup,
                        (SELECT d.data1 %1$s) AS display_name,
                        COALESCE((SELECT %3$s %1$s), 0) AS display_name_source,
                        (SELECT d.data3 || ', ' || d.data2 || COALESCE(' ' || NULLIF(d.data5, ''), '') FROM data d
                            WHERE d.raw_contact_id = r._id AND d.mimetype = '%4$s' AND d.data2 != '' AND d.data3 != '')
                            AS alt_name,
                        (SELECT d._id FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '%5$s'
                            AND d.data15 IS NOT NULL ORDER BY d.is_super_primary DESC, d._id LIMIT 1) AS photo_id,
                        EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '%6$s')
                            AS has_phone_number
                    FROM raw_contacts r)""".formatted(best, "CASE WHEN photo_id IS NULL THEN NULL "
                    + "ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END", SOURCE, NAME,
                    Photo.CONTENT_ITEM_TYPE, PHONE));
            db.execSQL("CREATE VIEW contacts_view AS SELECT * FROM raw_contacts_view WHERE deleted = 0");
            db.execSQL("CREATE VIEW data_view AS SELECT d.*, " + others(db, "raw_contacts_view", "c.")
                    + " FROM data d JOIN raw_contacts_view c ON c._id = d.raw_contact_id WHERE c.deleted = 0");
            String dataColumns = others(db, "data_view", "");
            db.execSQL("CREATE VIEW entities_view AS SELECT contact_id AS _id, _id AS data_id, " + dataColumns
                    + " FROM data_view");
            db.execSQL("CREATE VIEW phone_lookup_view AS SELECT contact_id AS _id, _id AS data_id, " + dataColumns
                    + ", data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number FROM data_view"
                    + " WHERE mimetype = '" + PHONE + "'");
            for (String event : List.of("INSERT", "UPDATE", "DELETE")) {
                db.execSQL("""
                        CREATE TRIGGER data_%1$s AFTER %1$s ON data BEGIN UPDATE raw_contacts
                        SET contact_last_updated_timestamp = %2$s, version = version + 1
                        WHERE _id = %3$s.raw_contact_id; END"""
                        .formatted(event, NOW, event.equals("DELETE") ? "old" : "new"));
            }
            db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN "
                    + "DELETE FROM data WHERE raw_contact_id = old._id; END");
            db.execSQL("CREATE TRIGGER groups_deleted AFTER DELETE ON contact_groups BEGIN DELETE FROM data WHERE "
                    + "mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = old._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /** The view's columns but _id, each with the prefix. */
        private static String others(SQLiteDatabase db, String view, String prefix) {
            List<String> others = new ArrayList<>();
            for (String name : names(db, view)) {
                if (!name.equals("_id")) {
                    others.add(prefix + name);
                }
            }
            return String.join(", ", others);
        }
    }
}
