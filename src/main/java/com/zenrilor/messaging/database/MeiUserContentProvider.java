package com.zenrilor.messaging.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only provider over the users table of ContactsDatabase (the Mei users, with their phone
 * number in "name"), so screens can query it through a ContentResolver or a CursorLoader.
 */
public class MeiUserContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.zenrilor.messages.improved.meiusers";
    private static final String PATH_USERS = "users";

    /**
     * The Mei users; columns are those of the users table, e.g. _id, userID and name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_USERS);

    private static final String TABLE_USERS = "users";

    private ContactsDatabase mDatabase;

    /**
     * The database is opened on the first query, not while the app starts.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor cursor = database().getReadableDatabase()
                .query(TABLE_USERS, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + PATH_USERS;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Mei users are read-only here: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Mei users are read-only here: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Mei users are read-only here: " + uri);
    }

    private synchronized ContactsDatabase database() {
        if (mDatabase == null) {
            mDatabase = new ContactsDatabase(getContext());
        }
        return mDatabase;
    }

    private static void checkUri(Uri uri) {
        if (!CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
