package com.zenrilor.messaging.crushh.dbhelpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base database helper for the Mei messages: one table, mei_messages_table, holding each
 * contact's messages as one JSON list keyed by the contact.
 */
public class BaseDBHelper extends SQLiteOpenHelper {
    String TAG = getClass().getSimpleName();

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mei_messages.db";

    /**
     * Static, so every helper shares one handle. getDB opens a new one once it has been closed.
     */
    private static SQLiteDatabase mDB;

    BaseDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * With ON CONFLICT REPLACE on the key, inserting a contact's row again replaces it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS mei_messages_table (id TEXT PRIMARY KEY ON CONFLICT REPLACE"
                + ", mei_messages TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Keeps the data instead of SQLiteOpenHelper's default, which throws on a downgrade.
        onCreate(sqLiteDatabase);
    }

    /**
     * Synchronized so that concurrent first calls open only one writable handle.
     */
    protected synchronized SQLiteDatabase getDB() {
        if (mDB == null || !mDB.isOpen())
            mDB = this.getWritableDatabase();

        return mDB;
    }
}
