/*
 * Stores one personality record per phone number in a single SQLite table and offers
 * insert-or-update, lookup by number, a similarity update by row id and a full wipe. Each method
 * opens the database through SQLiteOpenHelper and closes it before returning. Rows are read
 * through the COLUMNS projection, whose positions getPersonality relies on. Similarity is written
 * only by addOrUpdateSimilarity and keeps its default of -1 until then. Raising the schema version
 * wipes all stored records, since onUpgrade drops and recreates the table.
 */
package com.zenrilor.personality;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper
{
    //database version
    private static final int DATABASE_VERSION = 4;
    //database name
    private static final String DATABASE_NAME = "PersonalityDB";
    //table name
    private static final String TABLE_PERSONALITY = "Personality";
    //Table Columns names
    private static final String KEY_ID = "id";
    public static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    public static final String KEY_PERSONALITY_DATA = "personality_data";
    private static final String KEY_IS_EDITED = "is_edited";
    private static final String KEY_IS_COMPATIBILITY_CHECKED = "is_compatibility_checked";
    private static final String KEY_SIMILARITY = "similarity";
    /**
     * Column order here fixes the indexes getPersonality reads: 0 id, 1 number, 2 name, 3 type, 4
     * data, 5 edited, 6 compatibility checked. Similarity is not part of the projection.
     */
    private static final String[] COLUMNS = { KEY_ID, KEY_NUMBER, KEY_NAME, KEY_TYPE, KEY_PERSONALITY_DATA, KEY_IS_EDITED, KEY_IS_COMPATIBILITY_CHECKED };

    public MySQLiteHelper(final Context context) { super (context, DATABASE_NAME, null, DATABASE_VERSION); }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // ON CONFLICT REPLACE means inserting a number that already exists deletes the old row and
        // inserts a new one with a new id, which resets similarity to -1.
        final String CREATE_PERSONALITY_TABLE = "CREATE TABLE " + TABLE_PERSONALITY + " ( "
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NUMBER + " TEXT, " // KEY_NUMBER is unique.
                + KEY_NAME + " TEXT," + KEY_TYPE + " INTEGER," + KEY_PERSONALITY_DATA + " TEXT,"
                + KEY_IS_EDITED + " BOOLEAN," + KEY_IS_COMPATIBILITY_CHECKED + " BOOLEAN,"
                + KEY_SIMILARITY + " INTEGER DEFAULT -1" + ", UNIQUE (" + KEY_NUMBER + ") ON CONFLICT REPLACE) ";
        // create personality table
        db.execSQL(CREATE_PERSONALITY_TABLE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change discards every stored record; no data is carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERSONALITY);
        onCreate(db);
    }

    /**
     * Returns the row id: the new rowid after an insert, or column 0 (id) of the matched row after
     * an update. A caught exception leaves -1, as does a null cursor, which falls into the update
     * branch.
     */
    public int addOrUpdatePersonality(final PersonalityModel personality) {  // if existing, update record, else add record.
        Log.d("addPersonality", personality.toString());
        int id = -1;

        final SQLiteDatabase db = this.getWritableDatabase();

        final Cursor cursor = db.query(TABLE_PERSONALITY, // a. table
                COLUMNS, // b. column names
                KEY_NUMBER + "=?", // c. selections
                new String[] { String.valueOf(personality.getNumber()) }, // d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit
        try {
            // An empty result means the number is new, so the row is inserted; otherwise the
            // cursor sits on the existing row, whose id is read after the update.
            if (cursor != null && !cursor.moveToFirst()) {
                // add record
                final ContentValues values = new ContentValues();
                values.put(KEY_NUMBER, personality.getNumber());
                values.put(KEY_NAME, personality.getName());
                values.put(KEY_TYPE, personality.getType());
                values.put(KEY_PERSONALITY_DATA, personality.getPersonalityData());
                values.put(KEY_IS_EDITED, personality.isEdited());
                // insert
                id = (int) db.insertOrThrow(TABLE_PERSONALITY, // table
                        null, //nullColumnHack
                        values); // key/value -> keys = column names/ values = column values
            } else {
                // record exist.
                final ContentValues values = new ContentValues();
                values.put(KEY_NUMBER, personality.getNumber());
                values.put(KEY_NAME, personality.getName());
                values.put(KEY_TYPE, personality.getType());
                values.put(KEY_PERSONALITY_DATA, personality.getPersonalityData());
                values.put(KEY_IS_EDITED, personality.isEdited());
                // Updates by number and leaves similarity and the compatibility flag untouched, so
                // an edit keeps the stored similarity.
                db.update(TABLE_PERSONALITY, //table
                        values, // column/value
                        KEY_NUMBER + " = ?", // selections
                        new String[] { String.valueOf(personality.getNumber()) }); //selection args
                if (cursor != null)
                    id = (int) cursor.getLong(0);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // The database is closed on every path, including after a caught exception.
            db.close();
            if (cursor != null)
                cursor.close();
        }
        return id;
    }

    /**
     * Returns null when no row has the number. The id column is read as text and parsed, and each
     * of the two boolean columns counts as true when its stored value is greater than zero.
     */
    public PersonalityModel getPersonality(final String number) {
        // 1. get reference to readable DB
        final SQLiteDatabase db = this.getReadableDatabase();
        // 2. build query
        final Cursor  cursor = db.query(TABLE_PERSONALITY, // a. table
                COLUMNS, // b. column names
                KEY_NUMBER + "=?", // c. selections
                new String[] { number }, //d. selections args
                null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit

        // 3. if we got results get the first one
        PersonalityModel personalityModel = null;
        if (cursor != null && cursor.moveToFirst()) {
            personalityModel = new PersonalityModel(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getString(4), cursor.getInt(5) > 0,
                    cursor.getInt(6) > 0);
        }
        // 4. close
        if (cursor != null)
            cursor.close();
        db.close();
        // 5. return model
        return personalityModel;
    }

    /**
     * Only updates: it matches by row id, not by number, and if no row has that id nothing is
     * written and check, the affected row count, logs 0.
     */
    public void addOrUpdateSimilarity(final int id, final int val) {  // update the similarity of an existing record.
        Log.d(PersonalityActivity.TAG, "Similarity: id="+id+" val="+val);
        // 1. get reference to writable DB
        final SQLiteDatabase db = this.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put(KEY_SIMILARITY, val);
        int check = db.update(TABLE_PERSONALITY, //table
                values, // column/value
                KEY_ID + "= ?",
                new String[]{String.valueOf(id)});
        Log.d(PersonalityActivity.TAG, "UpdateSimilarity: check="+check);
        db.close();
    }

    public void deleteAllData() {
        final SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; the table and its schema remain.
        db.delete(TABLE_PERSONALITY, null,null);
        db.close();
    }
}
