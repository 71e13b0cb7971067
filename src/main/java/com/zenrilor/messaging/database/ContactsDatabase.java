/*
 * Keeps the app's local SQLite store: users, address-book contacts, messages and their timed
 * variants (drunk, explode, disappearing, confirm), images, files, notifications, and a labeling
 * scheme. In that scheme, thread_labels rows are boxes, plain labels or key/value tags, and
 * labels_to_threads links them to conversation threads. Most queries go through database(context),
 * which hands out the shared static instance's handle and rebuilds it after closeDatabase or
 * ensureActionable has cleared it; several readers catch a failure, call ensureActionable and run
 * their query once more. Writes are mostly select-then-insert-or-update on a key column, and many
 * readers fetch columns by position, so the column order in onCreate is part of the contract. The
 * device owner's own tags and labels are stored under thread id -10, and establishThreads copies
 * threads from the system conversation provider into user_threads, deriving each one's box.
 */
package com.zenrilor.messaging.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.PollFollowConversationHelper;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CConfirmedMessage;
import com.zenrilor.messaging.model.CContact;
import com.zenrilor.messaging.model.CDrunkMessage;
import com.zenrilor.messaging.model.CExplodeMessage;
import com.zenrilor.messaging.model.CFile;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CMessageConversion;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.ContactBean;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.messaging.model.PhoneNumberBean;
import com.zenrilor.messaging.utils.Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A second helper built while instance is set neither replaces it nor opens its own db. Its
 * methods still work because they reach the database through database(context), which returns the
 * shared instance's handle.
 */
public class ContactsDatabase extends SQLiteOpenHelper {

    /**
     * File name used by the super constructor and by deleteDatabase.
     */
    private final static String databaseName = "CrushhApp.db";
    /**
     * Raising this makes onUpgrade run with the stored version. Its branches compare oldVersion
     * against thresholds up to 65, so a schema change for a new version needs its own branch there
     * as well as the matching change in onCreate.
     */
    private final static int databaseVersion = 66;

    /**
     * Open handle of this helper. The constructor sets it only for the first helper,
     * database(context) sets it when it rebuilds, and ensureActionable clears it to null.
     */
    public SQLiteDatabase db;
    private String TAG = ContactsDatabase.class.getSimpleName();
    /**
     * Shared helper whose db every database(context) call returns; null after closeDatabase or
     * ensureActionable until the next database(context) call builds a new one.
     */
    public static ContactsDatabase instance;
    /**
     * Set by onUpgrade from version 52 and by establishThreads. While true, establishThreads
     * rewrites each user_threads row with a freshly derived box instead of only adding missing
     * rows, and clears the flag when it is done.
     */
    public static boolean updatingExistingThreads = false;

    /**
     * Application context, so the long-lived static instance keeps no activity alive; used for
     * resource strings, the content resolver and phone number formatting.
     */
    public Context context;

    /**
     * Only the first helper registers itself as instance and opens the database at once. Opening
     * runs onCreate for a new file, or onUpgrade when the stored version is below databaseVersion.
     */
    public ContactsDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context.getApplicationContext();
        if(instance == null) {
            instance = this;
            db = getWritableDatabase();
        }
    }

    /**
     * Returns the shared writable handle, building a new helper when there is none or its db was
     * cleared, for example after ensureActionable.
     */
    private SQLiteDatabase database(Context context) {
        // One thread at a time, or one thread's new helper replaces another's between its open
        // and its return, which then hands back the newer helper's still-null db.
        synchronized (ContactsDatabase.class) {
            if (instance == null || instance.db == null) {
                instance = new ContactsDatabase(context);
                // Needed when an instance existed with a null db, because the new helper's
                // constructor then skips opening since instance was still set. When the
                // constructor did open the database, getWritableDatabase hands back that same open
                // database.
                instance.db = instance.getWritableDatabase();
            }
            return instance.db;
        }
    }

    /**
     * Tears down the shared connection so that the next database(context) call opens a fresh one;
     * callers use it after a failed query and then repeat that query once. Each step has its own
     * catch, so a failure such as a NullPointerException when instance is already null does not
     * skip the later steps.
     */
    void ensureActionable(Context context) {
        Log.v(TAG, "ensuring database actionable");
        try {
            instance.db.close();
        } catch (Exception ignored) {
        }
        try {
            instance.close();
        } catch (Exception ignored) {
        }
        try {
            instance.db = null;
            instance = null;
        } catch (Exception ignored) {
        }
        try {
            // Blocks the calling thread for one second before the caller's retry, so callers
            // should expect that delay on the failure path.
            Thread.sleep(1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the shared handle and clears instance; a later database(context) call reopens. When
     * instance is already null, the NullPointerException is caught and printed.
     */
    public static void closeDatabase() {
        try {
            if (instance.db != null)
                instance.db.close();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the database file by name through Context.deleteDatabase.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(databaseName);
    }

    /**
     * Creates every table with IF NOT EXISTS. That lets onUpgrade call this at its end to rebuild
     * the tables it dropped while leaving the kept ones and their rows alone. It then seeds the
     * boxes and default tags.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CONTACTS_TABLE_QUERY = "CREATE  TABLE IF NOT EXISTS Contacts_Table(Contact_Number VARCHAR,Contact_Picture VARCHAR,Contact_Name VARCHAR)";
        String PHONE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS Phone_Table(Contact_Number VARCHAR,Number_Type VARCHAR,Number_Label VARCHAR)";
        // In users, UNIQUE (number) and UNIQUE (name) use ON CONFLICT REPLACE, so writing a name
        // or number another row already holds deletes that other row; UNIQUE (userID) keeps the
        // default abort. The getters read this table by position, userID at 1 through number at
        // 28, so new columns belong at the end.
        String USERS_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS users ( _id INTEGER PRIMARY KEY autoincrement, userID INTEGER, name TEXT, " +
                "userName TEXT, description TEXT, contactID INTEGER, email TEXT, gender TEXT, password TEXT, profileImage TEXT, city TEXT, state TEXT, " +
                "country TEXT, apiKey TEXT DEFAULT '', fcmID TEXT, activeAccount INTEGER DEFAULT 0,bucketID TEXT, geo TEXT , utc TEXT, " +
                "status INTEGER DEFAULT 0, createdAt DATETIME, updateAt DATETIME, publicKey TEXT DEFAULT '', encryptedHash TEXT DEFAULT '', " +
                "isDMEnabled INTEGER DEFAULT 0, appPlatform TEXT DEFAULT '', appVersion TEXT DEFAULT '', hashedUserId TEXT DEFAULT '', " +
                "number TEXT DEFAULT '', UNIQUE (number) ON CONFLICT REPLACE, UNIQUE (userID), UNIQUE (name) ON CONFLICT REPLACE)";
        // getContactByNumber reads contacts by position from cID at 0 to updatedAt at 16, so the
        // order of these columns matters.
        String CONTACTS_MEI_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS contacts ( cID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "recipientID INTEGER DEFAULT -1, contactID INTEGER, userID INTEGER DEFAULT -1, numbers TEXT DEFAULT '', rawNumber TEXT DEFAULT '', " +
                "numbersCode TEXT, numbersCountry TEXT, contactType INTEGER DEFAULT 0, name TEXT, userImage TEXT, label TEXT, description TEXT, " +
                "isSync INTEGER DEFAULT 0, isMember INTEGER DEFAULT 0, createdAt DATETIME, updatedAt DATETIME, isUploaded INTEGER DEFAULT 0, hashedNumber TEXT DEFAULT '')";
        // getMessageFromMessageID reads messages by position, mID at 0 through messageParts at 23;
        // messageParts holds the Gson JSON bytes of the message parts.
        String MESSAGES_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS messages ( mID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "messageID INTEGER DEFAULT -1, userID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, topicID TEXT DEFAULT '', " +
                "channelID INTEGER DEFAULT -1, content TEXT, isRead TEXT DEFAULT 0, isError INTEGER DEFAULT 0, hasSelected INTEGER DEFAULT 0, " +
                "hasAttachment INTEGER DEFAULT 0, messageFrom INTEGER DEFAULT 0, messageType INTEGER DEFAULT 0, isSync INTEGER DEFAULT 0, " +
                "createdAt DATETIME, updatedAt DATETIME, fileId INTEGER DEFAULT -1, isImage INTEGER DEFAULT 0, filePath TEXT DEFAULT '', " +
                "localMessageId INTEGER DEFAULT -1, flag INTEGER DEFAULT 0, flagText TEXT DEFAULT '', isIncognito INTEGER DEFAULT 0," +
                " messageParts BLOB)";
        String RELATIONS_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS relations ( topicID TEXT PRIMARY KEY, " +
                "rType TEXT DEFAULT 'NN', mediumTypeINTEGER DEFAULT 0, createdAt DATETIME, " +
                "updatedAt DATETIME)";
        String CHANNELS_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS channels ( channelID INTEGER PRIMARY KEY, name TEXT DEFAULT '', " +
                "topicID TEXT DEFAULT '', userIDs TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME, " +
                "groupProfileImageID INTEGER DEFAULT -1, groupProfileImagePath TEXT DEFAULT '')";
        // Maps a thread id, the primary key, to a channel id; both directions are looked up
        // further down.
        String MESSAGE_CONVERSAION_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS message_conversion ( threadID INTEGER PRIMARY KEY, " +
                "channelID INTEGER DEFAULT -1, createdAt DATETIME)";
        // The drunk, explode and disappearing tables are read by position in their getters, so
        // their column order matters as well. delay is compared with <= in getDrunkMessages and
        // removeSentDrunkMessages.
        String DRUNK_MESSAGES_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS drunk_messages ( dmID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "content TEXT DEFAULT '', delay DATETIME, type INTEGER DEFAULT 2, recipientNumber TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, " +
                "channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME, localMessageId INTEGER DEFAULT -1)";
        String EXPLODE_MESSAGES_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS explode_messages ( emID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "content TEXT DEFAULT '', delay DATETIME, delayMillis INTEGER DEFAULT 5000, isDataMessage INTEGER DEFAULT 1, " +
                "type INTEGER DEFAULT 2, recipientNumber TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, " +
                "channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME)";
        String DISAPPEARING_MESSAGES_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS disappearing_messages ( dmID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "content TEXT DEFAULT '', delay DATETIME, delayMillis INTEGER DEFAULT 5000, isDataMessage INTEGER DEFAULT 1, " +
                "type INTEGER DEFAULT 2, recipientNumber TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, " +
                "channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME, mUri TEXT DEFAULT '')";
        // images and files use the given id as INTEGER PRIMARY KEY, so that id is also the SQLite
        // row id an insert returns.
        String IMAGES_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS images ( imageID INTEGER PRIMARY KEY, name TEXT DEFAULT '', " +
                "pathSmall TEXT DEFAULT '', pathLarge TEXT DEFAULT '', pathLocal TEXT DEFAULT '', userID INTEGER DEFAULT -1, " +
                "channelID INTEGER, createdAt DATETIME, updatedAt DATETIME)";
        String FILES_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS files ( fileID INTEGER PRIMARY KEY, name TEXT DEFAULT '', " +
                "path TEXT DEFAULT '', pathLocal TEXT DEFAULT '', userID INTEGER DEFAULT -1, channelID INTEGER DEFAULT -1, " +
                "createdAt DATETIME, updatedAt DATETIME)";
        String CONFIRM_MESSAGES_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS confirm_messages ( cmID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "mID INTEGER, content TEXT DEFAULT '', delay DATETIME, recipientNumber TEXT DEFAULT '', " +
                "createdBy INTEGER DEFAULT -1, channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, " +
                "updatedAt DATETIME, localMessageId INTEGER DEFAULT -1, messageParts BLOB)";
        // A MeiNotification whose id is -1 leaves the row id to AUTOINCREMENT; see
        // insertNotification.
        String MEI_NOTIFICATIONS_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS mei_notifications ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "title TEXT DEFAULT '', body TEXT DEFAULT '', data TEXT DEFAULT '', type INTEGER DEFAULT -1, read BIT DEFAULT 0, " +
                "timestamp DATETIME, specific_user BIT DEFAULT 0, expiry DATETIME DEFAULT 0, " +
                "user_response TEXT DEFAULT '', priority_level INTEGER DEFAULT -1, contact TEXT DEFAULT '')";
        // id is the thread id of the system conversation provider, not generated here. box holds
        // the value establishThreads derives (0, 1 or 2) or one set through setThreadBox.
        String THREAD_LABELS_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS user_threads ( id INTEGER PRIMARY KEY NOT NULL, name TEXT DEFAULT '', " +
                "pinned INTEGER DEFAULT 0, box INTEGER DEFAULT 0, pic_uri TEXT DEFAULT NULL)";
        // thread_labels holds three kinds of rows: boxes (box set), tags (tag_key and tag_val set)
        // and plain labels (both null). noti_rule_changed records when notifications_enabled last
        // changed, as yyyy-MM-dd HH:mm:ss text.
        String THREAD_LABELS_TABLE = "CREATE TABLE IF NOT EXISTS thread_labels ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "name TEXT NOT NULL, visible BIT DEFAULT 1, position INTEGER DEFAULT -1, box INTEGER DEFAULT NULL, " +
                "notifications_enabled INTEGER DEFAULT 1, noti_rule_changed DATETIME, tag_key TEXT DEFAULT NULL, " +
                "tag_val TEXT DEFAULT NULL, label_last_time_shown DATETIME)";
        // labels_to_threads has no unique constraint; labelThread looks up the pair first, so
        // repeated calls do not add duplicate links. thread_id -10 stands for the device owner.
        String LABELS_TO_THREADS = "CREATE TABLE IF NOT EXISTS labels_to_threads ( label_id INTEGER REFERENCES thread_labels(id) NOT NULL, " +
                "thread_id INTEGER REFERENCES user_threads(id) NOT NULL, date_created DATETIME, date_event DATETIME, date_edited DATETIME)";
        // contact_age has no key either; setAge checks for an existing number before inserting.
        String CONTACT_AGE = "CREATE TABLE IF NOT EXISTS contact_age ( contact_number TEXT NOT NULL, age INTEGER DEFAULT -1)";

        db.execSQL(CONTACTS_TABLE_QUERY);
        db.execSQL(PHONE_TABLE_QUERY);
        db.execSQL(USERS_TABLE_QUERY);
        db.execSQL(CONTACTS_MEI_TABLE_QUERY);
        db.execSQL(MESSAGES_TABLE_QUERY);
        db.execSQL(RELATIONS_TABLE_QUERY);
        db.execSQL(CHANNELS_TABLE_QUERY);
        db.execSQL(MESSAGE_CONVERSAION_TABLE_QUERY);
        db.execSQL(DRUNK_MESSAGES_TABLE_QUERY);
        db.execSQL(EXPLODE_MESSAGES_TABLE_QUERY);
        db.execSQL(DISAPPEARING_MESSAGES_TABLE_QUERY);
        db.execSQL(IMAGES_TABLE_QUERY);
        db.execSQL(FILES_TABLE_QUERY);
        db.execSQL(CONFIRM_MESSAGES_TABLE_QUERY);
        db.execSQL(MEI_NOTIFICATIONS_TABLE_QUERY);
        db.execSQL(THREAD_LABELS_TABLE_QUERY);
        db.execSQL(THREAD_LABELS_TABLE);
        db.execSQL(LABELS_TO_THREADS);
        db.execSQL(CONTACT_AGE);

        // insertBoxes renames existing rows rather than duplicating them, so the second run during
        // an upgrade (inside the label block and again through onCreate) adds nothing twice.
        insertBoxes(db);
    }

    /**
     * Drops eight tables, whose rows are lost, and adds columns to the kept ones according to the
     * stored version, then calls onCreate to recreate what was dropped. Example: from version 50
     * the isDMEnabled, appPlatform/appVersion/hashedUserId, number, isUploaded and drunk_messages
     * steps run, while the label block is skipped because 50 is below 52.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS Contacts_Table");
        db.execSQL("DROP TABLE IF EXISTS Phone_Table");
        db.execSQL("DROP TABLE IF EXISTS relations");
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS images");
        db.execSQL("DROP TABLE IF EXISTS files");
        db.execSQL("DROP TABLE IF EXISTS confirm_messages");
        db.execSQL("DROP TABLE IF EXISTS mei_notifications");

        if (oldVersion <= 50) {
            db.execSQL("ALTER TABLE users ADD isDMEnabled INTEGER DEFAULT 0");
        }
        if (oldVersion <= 61) {
            db.execSQL("ALTER TABLE users ADD appPlatform TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE users ADD appVersion TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE users ADD hashedUserId TEXT DEFAULT ''");
        }
        if (oldVersion <= 62) {
            db.execSQL("ALTER TABLE users ADD number TEXT");
            // The unique index refuses a duplicate non-null number with the default abort, unlike
            // the ON CONFLICT REPLACE clause a freshly created users table gets.
            db.execSQL("CREATE UNIQUE INDEX number ON users(number)");
        }
        if (oldVersion <= 59) {
            db.execSQL("ALTER TABLE contacts ADD isUploaded INTEGER DEFAULT 0");
        }
        // The label tables exist from version 52 on. Any failure inside this block drops
        // thread_labels, losing every label and tag, and the onCreate call at the end recreates it
        // and reseeds the boxes and tags.
        if (oldVersion >= 52) {
            try {
                // Only an upgrade from exactly 52 adds pic_uri. Setting the flag makes the next
                // establishThreads rewrite the existing user_threads rows instead of only adding
                // new ones.
                if (oldVersion == 52) {
                    updatingExistingThreads = true;
                    db.execSQL("ALTER TABLE user_threads ADD pic_uri  TEXT DEFAULT NULL");
                }
                // Boxes become rows of thread_labels, marked by the new box column, and the
                // separate thread_boxes table goes away.
                if (oldVersion <= 53) {
                    db.execSQL("DROP TABLE IF EXISTS thread_boxes");
                    db.execSQL("ALTER TABLE thread_labels ADD box INTEGER DEFAULT NULL");
                }
                if (oldVersion <= 55) {
                    db.execSQL("ALTER TABLE thread_labels ADD notifications_enabled INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE thread_labels ADD noti_rule_changed DATETIME");
                    try {
                        // Renumbers the plain labels so they follow the box positions, in
                        // position order. Example: two plain labels A and B
                        // get positions 4 and 5. A failure here loses only the renumbering, not
                        // the upgrade.
                        int position = 3;
                        try (Cursor labelCursor = db.rawQuery("SELECT id FROM thread_labels WHERE box IS NULL ORDER BY position ASC", null)) {
                            while (labelCursor.moveToNext()) {
                                position++;
                                db.execSQL("UPDATE thread_labels SET position = " + position + " WHERE id = " + labelCursor.getLong(0));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (oldVersion <= 57) {
                    db.execSQL("ALTER TABLE thread_labels ADD tag_key TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE thread_labels ADD tag_val TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE labels_to_threads ADD date_created DATETIME");
                    db.execSQL("ALTER TABLE labels_to_threads ADD date_edited DATETIME");
                }
                if (oldVersion <= 60) {
                    db.execSQL("ALTER TABLE labels_to_threads ADD date_event DATETIME");
                }
                if (oldVersion <= 63) {
                    db.execSQL("ALTER TABLE thread_labels ADD label_last_time_shown DATETIME");
                }
                // Renames existing box rows to the current strings and inserts any that are
                // missing, matched by box.
                insertBoxes(db);
            } catch (Exception e) {
                db.execSQL("DROP TABLE IF EXISTS thread_labels");
                e.printStackTrace();
            }
        }
        // Runs for every older version, including versions below 52 that never entered the label
        // block.
        if (oldVersion <= 65) {
            db.execSQL("ALTER TABLE drunk_messages ADD localMessageId INTEGER DEFAULT -1");
        }

        // Recreates the dropped tables empty and adds any table the old file lacks; IF NOT EXISTS
        // leaves the upgraded tables and their rows untouched.
        onCreate(db);
    }

    /**
     * Seeds the six boxes and the default tags. Every call goes through an upsert, so running it
     * again adds no second row for a box or tag that already has one and only refreshes names.
     * Arguments are name, position, box id and visibility; box values 0, 1 and 2 are the ones
     * establishThreads assigns to threads.
     */
    public void insertBoxes(SQLiteDatabase db) {
        upsertBox(db, context.getString(R.string.label_all), 0, 4, true);
        upsertBox(db, context.getString(R.string.chats), 1, 0, true);
        upsertBox(db, context.getString(R.string.groups), 2, 1, true);
        upsertBox(db, context.getString(R.string.unnamed), 3, 2, true);
        upsertBox(db, context.getString(R.string.unread), 4, 5, false);
        // The blocked box gets position -2 and box 3; getLabelIDs sorts box 3 rows after every
        // other label.
        upsertBox(db, context.getString(R.string.blocked), -2, 3, false);

        // Gender tags are keyed gender/male and gender/female and start hidden, as addTagImproved
        // inserts new tags with visible false.
        addTagImproved(db, context.getString(R.string.male), "gender", "male", true);
        addTagImproved(db, context.getString(R.string.female), "gender", "female", true);

        for (int i = 0; i < TagDataHandler.relationshipTypes.size(); i++) {
            String key = TagDataHandler.relationshipTypes.get(i).first;
            String val = TagDataHandler.relationshipTypes.get(i).second;
            // Capitalizes the first letter for the display name, e.g. "abc" becomes "Abc". Each
            // value must be non-empty, because substring(0, 1) throws on an empty string.
            val = val.substring(0, 1).toUpperCase() + val.substring(1);
            // The pair's first element becomes tag_val under key relation_status, and its
            // capitalized second element becomes the display name.
            addTagImproved(db, val, "relation_status", key, true);
        }
    }

    /**
     * Refreshes the six box names through updateBox with the same values as insertBoxes; tags are
     * not touched.
     */
    public void updateBoxes() {
        updateBox(context.getString(R.string.label_all), 0, 4, true);
        updateBox(context.getString(R.string.chats), 1, 0, true);
        updateBox(context.getString(R.string.groups), 2, 1, true);
        updateBox(context.getString(R.string.unnamed), 3, 2, true);
        updateBox(context.getString(R.string.unread), 4, 5, false);
        updateBox(context.getString(R.string.blocked), -2, 3, false);
    }

    /**
     * Unlike upsertBox, this matches on position and box together. If no row has both, a new box
     * row is inserted with the given values; otherwise only its name changes, since position, box
     * and visible are written back as read. A SQLiteException resets the connection and the same
     * steps run once more, with no catch around the second attempt.
     */
    public void updateBox(String name, int position, int box, boolean visible) {
        String[] whereClauses = new String[2];
        whereClauses[0] = String.valueOf(position);
        whereClauses[1] = String.valueOf(box);
        try {
            SQLiteDatabase db = database(context);
            Cursor c = db.rawQuery("SELECT * FROM thread_labels WHERE position = ? AND box = ? LIMIT 1", whereClauses);
            if (c != null && !c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("position", position);
                cv.put("box", box);
                cv.put("visible", visible);

                db.insertWithOnConflict("thread_labels", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                c.close();
            } else if (c != null) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("position", c.getInt(c.getColumnIndex("position")));
                cv.put("box", c.getInt(c.getColumnIndex("box")));
                // The stored 1 or 0 is turned back into a boolean, which ContentValues writes
                // again as 1 or 0, so visibility is unchanged.
                cv.put("visible", c.getInt(c.getColumnIndex("visible")) == 1);

                db.update("thread_labels", cv, "position = ? AND box = ?", whereClauses);
                c.close();
            }
        } catch (SQLiteException e) {
            ensureActionable(context);
            e.printStackTrace();

            Cursor c = database(context).rawQuery("SELECT * FROM thread_labels WHERE position = ? AND box = ? LIMIT 1", whereClauses);
            if (c != null && !c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("position", position);
                cv.put("box", box);
                cv.put("visible", visible);

                database(context).insertWithOnConflict("thread_labels", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                c.close();
            } else if (c != null) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("position", c.getInt(c.getColumnIndex("position")));
                cv.put("box", c.getInt(c.getColumnIndex("box")));
                cv.put("visible", c.getInt(c.getColumnIndex("visible")) == 1);

                database(context).update("thread_labels", cv, "position = ? AND box = ?", whereClauses);
                c.close();
            }
        }
    }

    /**
     * Inserts unconditionally, without checking for an existing row; callers check first that the
     * box has no row, as upsertBox does through its update count.
     */
    public void addBox(SQLiteDatabase db, String name, int position, int box, boolean visible) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("position", position);
        cv.put("box", box);
        cv.put("visible", visible);

        db.insertWithOnConflict("thread_labels", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Renames the row of this box if one exists, otherwise adds it.
    private void upsertBox(SQLiteDatabase db, String name, int position, int box, boolean visible) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // update returns the number of rows changed, and only the name is written, so a box's
        // position and visibility changed since seeding survive re-seeding. If several rows share
        // the box value, all of them are renamed.
        if (db.update("thread_labels", cv, "box = ?", new String[]{String.valueOf(box)}) == 0) {
            addBox(db, name, position, box, visible);
        }
    }

    /**
     * Upsert keyed on (tag_key, tag_val); when several rows match, the newest is taken. A new tag
     * goes after the highest position and starts hidden, e.g. with MAX(position) 7 it gets 8. An
     * existing tag is only renamed and keeps its visibility. replaceOnConflict chooses the conflict
     * algorithm for the insert.
     */
    private void addTagImproved(SQLiteDatabase db, String name, String tagKey, String tagVal, boolean replaceOnConflict) {
        try {
            String whereClause = "tag_key = ? AND tag_val = ?";
            String[] whereArgs = {tagKey, tagVal};
            Cursor c = db.rawQuery("SELECT * FROM thread_labels WHERE " + whereClause + " ORDER By id DESC LIMIT 1", whereArgs);
            if (c != null && !c.moveToFirst()) {
                ContentValues cv = new ContentValues();

                // On an empty table MAX returns one row holding NULL, which getLong reads as 0, so
                // the first tag gets position 1.
                Cursor maxCursor = db.rawQuery("SELECT MAX(position) FROM thread_labels", null);

                if (maxCursor != null && maxCursor.moveToFirst()) {
                    cv.put("position", maxCursor.getLong(0) + 1);
                }
                if (maxCursor != null)
                    maxCursor.close();

                cv.put("name", name);
                cv.put("tag_key", tagKey);
                cv.put("tag_val", tagVal);
                cv.put("visible", false);

                db.insertWithOnConflict("thread_labels", null, cv, replaceOnConflict ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
                c.close();
            } else if (c != null) {
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("tag_key", c.getString(c.getColumnIndex("tag_key")));
                cv.put("tag_val", c.getString(c.getColumnIndex("tag_val")));
                cv.put("visible", c.getInt(c.getColumnIndex("visible")) == 1);

                db.update("thread_labels", cv, "id = ?", new String[]{String.valueOf(c.getInt(c.getColumnIndex("id")))});
                c.close();
            }
        } catch (SQLiteException e) {
            // Errors are printed and swallowed, so a failing tag during seeding does not stop the
            // loop in insertBoxes from going on to the next one.
            e.printStackTrace();
        }
    }

    /**
     * Adds a tag to the filter, or renames it if it is already present
     */
    public void addTag(String name, String tagKey, String tagVal) {
        // Goes through the shared handle and ignores insert conflicts, whereas seeding passes the
        // helper's own db and asks for REPLACE.
        addTagImproved(database(context), name, tagKey, tagVal, false);
    }

    /**
     * Contacts_Table has no constraints, so repeated numbers add more rows. insertOrThrow returns
     * the new row id and throws SQLException when the insert fails.
     */
    public long insertContact(String contactNumber, String contactPicture, String contactName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Contact_Number", contactNumber);
        contentValues.put("Contact_Picture", contactPicture);
        contentValues.put("Contact_Name", contactName);
        return database(context).insertOrThrow("Contacts_Table", null, contentValues);
    }

    /**
     * Phone rows are tied to a contact only through Contact_Number, not through a row id, so
     * contacts sharing a number share these rows.
     */
    public long insertNumber(String contactNumber, String numberType, String numberLabel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Contact_Number", contactNumber);
        contentValues.put("Number_Type", numberType);
        contentValues.put("Number_Label", numberLabel);
        return database(context).insertOrThrow("Phone_Table", null, contentValues);
    }

    /**
     * Stores each bean and then its phone numbers; the numbers are written only when the contact
     * insert returned a positive row id. A null picture Uri is stored as an empty string.
     */
    public void insertData(List<ContactBean> lsData) {
        for (int i = 0; i < lsData.size(); i++) {
            ContactBean objContactBean = lsData.get(i);

            Uri picUri = objContactBean.getContactPicUri();
            String pic = picUri == null ? "" : String.valueOf(picUri);
            long contactResult = insertContact(objContactBean.getContactNumber(), pic, objContactBean.getContactName());
            if (contactResult > 0) {
                List<PhoneNumberBean> objPhoneBean = lsData.get(i).getPhoneList();
                for (int j = 0; j < objPhoneBean.size(); j++) {
                    insertNumber(lsData.get(i).getContactNumber(), objPhoneBean.get(j).getNumberType(), objPhoneBean.get(j).getNumberLabel());
                }
            }
        }
    }

    /**
     * Reads every Contacts_Table row and, for each one, runs a second query on Phone_Table by that
     * row's number, so the cost is one extra query per contact. Two contacts with the same number
     * both receive every phone row stored under it.
     */
    public List<ContactBean> getContact(Context context) {
        List<ContactBean> lsData = new ArrayList<>();
        String CONTACT_QUERY = "Select * from Contacts_Table";
        Cursor contactresCursor = database(context).rawQuery(CONTACT_QUERY, null);
        if (contactresCursor.moveToFirst()) {
            do {
                ContactBean objContactbean = new ContactBean();

                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.unknown_contact_icon);

                int contactNumberColumnIndex = contactresCursor.getColumnIndex("Contact_Number");
                objContactbean.setContactNumber(contactresCursor.getString(contactNumberColumnIndex));
                int contactPictureColumnIndex = contactresCursor.getColumnIndex("Contact_Picture");
                // The stored text is parsed back into a Uri; an empty string written by insertData
                // gives an empty Uri.
                objContactbean.setContactPicUri(Uri.parse(contactresCursor.getString(contactPictureColumnIndex)));
                int contactNameColumnIndex = contactresCursor.getColumnIndex("Contact_Name");
                objContactbean.setContactName(contactresCursor.getString(contactNameColumnIndex));
                ArrayList<PhoneNumberBean> lsPhoneData = new ArrayList<>();
                String PHONE_QUERY = "Select * from Phone_Table WHERE Contact_Number = ?";
                String[] phoneArgs = {String.valueOf(contactresCursor.getString(contactNumberColumnIndex))};
                Cursor phoneresCursor = this.getWritableDatabase().rawQuery(PHONE_QUERY, phoneArgs);
                if (phoneresCursor.moveToFirst()) {
                    do {
                        PhoneNumberBean objPhnbean = new PhoneNumberBean();
                        objPhnbean.setNumber(phoneresCursor.getString(phoneresCursor.getColumnIndex("Contact_Number")));
                        int numberTypeColumnIndex = phoneresCursor.getColumnIndex("Number_Type");
                        objPhnbean.setNumberType(phoneresCursor.getString(numberTypeColumnIndex));
                        int numberLabelColumnIndex = phoneresCursor.getColumnIndex("Number_Label");
                        objPhnbean.setNumberLabel(phoneresCursor.getString(numberLabelColumnIndex));

                        lsPhoneData.add(objPhnbean);
                    } while (phoneresCursor.moveToNext());
                }
                phoneresCursor.close();
                objContactbean.setPhoneList(lsPhoneData);
                lsData.add(objContactbean);
            } while (contactresCursor.moveToNext());
        }
        contactresCursor.close();
        return lsData;
    }

    /**
     * Upserts by userID: an existing row gets every field except userID and createdAt, otherwise a
     * new row is inserted. Returns true when exactly one row was updated or the insert produced a
     * row id. Because name and number are unique with REPLACE, writing a name or number held by
     * another user row deletes that other row.
     */
    public boolean addUser(CUser user) {
        String sql = "SELECT * FROM users WHERE userID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(user.getUserID());

        boolean wasUpdated = false;

        try {
            Cursor cursor = database(context).rawQuery(sql, strings);
            if (cursor.moveToFirst()) {
                String where = "userID = " + user.getUserID();

                SQLiteDatabase db = getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("name", user.getName());
                values.put("userName", user.getUserName());
                values.put("description", user.getDescription());
                values.put("contactID", user.getContactID());
                values.put("email", user.getEmail());
                values.put("gender", user.getGender());
                values.put("password", user.getPassword());
                values.put("profileImage", user.getProfileImage());
                values.put("city", user.getCity());
                values.put("state", user.getState());
                values.put("country", user.getCountry());
                values.put("apiKey", user.getApiKey());
                values.put("fcmID", user.getFCMID());
                values.put("activeAccount", user.getActiveUser());
                values.put("bucketID", user.getBucketID());
                values.put("geo", user.getGeo());
                values.put("utc", user.getUTC());
                values.put("status", user.getStatus());
                values.put("updateAt", user.getUpdatedAt());
                values.put("publicKey", user.getPublicKey());
                values.put("encryptedHash", user.getEncryptedHash());
                values.put("isDMEnabled", user.isDMEnabled());
                values.put("appPlatform", user.getAppPlatform());
                values.put("appVersion", user.getAppVersion());
                values.put("hashedUserId", user.getUserIdHash());
                values.put("number", user.getNumber());

                int updated = db.update("users", values, where, null);
                wasUpdated = updated == 1;
            } else {
                ContentValues values = new ContentValues();
                values.put("userID", user.getUserID());
                values.put("name", user.getName());
                values.put("userName", user.getUserName());
                values.put("description", user.getDescription());
                values.put("contactID", user.getContactID());
                values.put("email", user.getEmail());
                values.put("gender", user.getGender());
                values.put("password", user.getPassword());
                values.put("profileImage", user.getProfileImage());
                values.put("city", user.getCity());
                values.put("state", user.getState());
                values.put("country", user.getCountry());
                values.put("apiKey", user.getApiKey());
                values.put("fcmID", user.getFCMID());
                values.put("activeAccount", user.getActiveUser());
                values.put("bucketID", user.getBucketID());
                values.put("geo", user.getGeo());
                values.put("utc", user.getUTC());
                values.put("status", user.getStatus());
                values.put("createdAt", user.getCreatedAt());
                values.put("updateAt", user.getUpdatedAt());
                values.put("publicKey", user.getPublicKey());
                values.put("encryptedHash", user.getEncryptedHash());
                values.put("isDMEnabled", user.isDMEnabled());
                values.put("appPlatform", user.getAppPlatform());
                values.put("appVersion", user.getAppVersion());
                values.put("hashedUserId", user.getUserIdHash());
                values.put("number", user.getNumber());

                SQLiteDatabase db = database(context);
                long rowid = db.insertOrThrow("users", null, values);

                wasUpdated = rowid != -1;
            }
            cursor.close();
        } catch (SQLiteException e) {
            // On database errors the users table is dropped
            e.printStackTrace();
            SQLiteDatabase db = getWritableDatabase();
            // The table stays missing until getMyActiveUserID recreates it when its own query
            // fails.
            db.execSQL("DROP TABLE IF EXISTS users");
        }
        return wasUpdated;
    }

    /**
     * Results are ignored. After a call has dropped the users table, the remaining users are not
     * stored either, since each of their lookups then fails in the same way.
     */
    public void addUsers(List<CUser> users) {
        for (CUser user : users) {
            addUser(user);
        }
    }

    /**
     * True only when every number matches some user row whose name contains it and whose userID is
     * not -1. An empty array gives true, and any error gives false. LIKE treats % and _ inside a
     * number as wildcards, and a number such as 123 also matches a name such as 91234.
     */
    public boolean areAllMeiUsers(String[] numbers) {
        for (String number : numbers) {
            String sql = "SELECT userID FROM users WHERE name LIKE ? AND userID != -1 LIMIT 1";
            String[] strings = new String[1];
            strings[0] = "%" + number + "%";
            try (Cursor cursor = database(context).rawQuery(sql, strings)) {
                if (cursor == null || !cursor.moveToFirst())
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the userID of the first user whose name contains the number, or -1 when none does.
     * On any failure the error is reported to Firebase Crashlytics, the connection is reset and
     * the query runs once more; an exception from that second attempt reaches the caller.
     */
    public int getActiveUserIDbyNumber(String number) {
        try {
            String sql = "SELECT userID FROM users WHERE name LIKE ? LIMIT 1";
            String[] strings = new String[1];
            strings[0] = "%" + number + "%";
            int activeUserID = -1;
            try (Cursor cursor = database(context).rawQuery(sql, strings)) {
                if (cursor != null && cursor.moveToFirst()) {
                    activeUserID = cursor.getInt(0);
                }
            }
            return activeUserID;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            ensureActionable(context);
            String sql = "SELECT userID FROM users WHERE name LIKE ? LIMIT 1";
            String[] strings = new String[1];
            strings[0] = "%" + number + "%";
            int activeUserID = -1;
            try (Cursor cursor = database(context).rawQuery(sql, strings)) {
                if (cursor != null && cursor.moveToFirst()) {
                    activeUserID = cursor.getInt(0);
                }
            }
            return activeUserID;
        }
    }

    // selects a user by the hash of the account number
    public int getActiveUserIDbyHash(String hash) {
        // Exact match, unlike the substring lookups by number; -1 when no row carries this hash.
        String sql = "SELECT userID FROM users WHERE hashedUserId = ? LIMIT 1";
        String[] strings = new String[1];
        strings[0] = hash;
        int activeUserID = -1;
        try (Cursor cursor = database(context).rawQuery(sql, strings)) {
            if (cursor != null && cursor.moveToFirst()) {
                activeUserID = cursor.getInt(0);
            }
        }
        return activeUserID;
    }

    /**
     * Returns column 3, userName, of the first user whose name contains the number. The input
     * itself comes back when no row matches or when userName is null.
     */
    public String getExactPhoneNumer(String number) {
        String sql = "SELECT * FROM users WHERE name like ?";
        String[] strings = new String[1];
        strings[0] = "%" + number + "%";
        Cursor cursor = database(context).rawQuery(sql, strings);
        String crushhName = number;
        if (cursor.moveToFirst()) {
            crushhName = cursor.getString(3);
        }
        if (crushhName == null) {
            crushhName = number;
        }
        cursor.close();
        return crushhName;
    }

    /**
     * Exact name match; column 22 is publicKey. Returns "" when no row matches, or null when the
     * stored key is null.
     */
    public String getPublicKeyByNumber(String number) {
        String sql = "SELECT * FROM users WHERE name = ?";
        String[] strings = new String[1];
        strings[0] = number;
        String publicKey = "";
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            publicKey = cursor.getString(22);
        }
        cursor.close();
        return publicKey;
    }

    /**
     * Finds the owner's row by the phone number saved under MY_PHONE_NUMBER_CRUSHH_ACCOUNT,
     * highest userID first, and returns its userID from column 1, or -1. If the query itself
     * throws, for example because addUser dropped the table, the users table is recreated inside a
     * transaction and -1 is returned without retrying the lookup.
     */
    public int getMyActiveUserID() {
        String sql = "SELECT * FROM users WHERE name = ? ORDER BY userID DESC LIMIT 1";
        String[] strings = new String[1];
        strings[0] = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        int activeUserID = -1;
        Cursor cursor = null;
        try {
            cursor = database(context).rawQuery(sql, strings);
        } catch (Exception e) {
            e.printStackTrace();
            // The table is created only when setTransactionSuccessful ran before endTransaction in
            // the finally block; otherwise endTransaction rolls the work back.
            database(context).beginTransactionNonExclusive();
            try {
                database(context).execSQL("CREATE TABLE IF NOT EXISTS users ( _id INTEGER PRIMARY KEY autoincrement, userID INTEGER, name TEXT, " +
                        "userName TEXT, description TEXT, contactID INTEGER, email TEXT, gender TEXT, password TEXT, profileImage TEXT, city TEXT, state TEXT, " +
                        "country TEXT, apiKey TEXT DEFAULT '', fcmID TEXT, activeAccount INTEGER DEFAULT 0,bucketID TEXT, geo TEXT , utc TEXT, " +
                        "status INTEGER DEFAULT 0, createdAt DATETIME, updateAt DATETIME, publicKey TEXT DEFAULT '', encryptedHash TEXT DEFAULT '', " +
                        "isDMEnabled INTEGER DEFAULT 0, appPlatform TEXT DEFAULT '', appVersion TEXT DEFAULT '', hashedUserId TEXT DEFAULT '', " +
                        "number TEXT DEFAULT '', UNIQUE (number) ON CONFLICT REPLACE, UNIQUE (userID), UNIQUE (name) ON CONFLICT REPLACE)", null);

                database(context).setTransactionSuccessful();
            } catch (SQLiteException sqlEx) {
                FirebaseCrashlytics.getInstance().recordException(sqlEx);
            } catch (IllegalArgumentException argEx) {
                // This branch runs the same statement through the one-argument execSQL and then
                // marks the transaction successful, so the table is committed.
                FirebaseCrashlytics.getInstance().recordException(argEx);
                database(context).execSQL("CREATE TABLE IF NOT EXISTS users ( _id INTEGER PRIMARY KEY autoincrement, userID INTEGER, name TEXT, " +
                        "userName TEXT, description TEXT, contactID INTEGER, email TEXT, gender TEXT, password TEXT, profileImage TEXT, city TEXT, state TEXT, " +
                        "country TEXT, apiKey TEXT DEFAULT '', fcmID TEXT, activeAccount INTEGER DEFAULT 0,bucketID TEXT, geo TEXT , utc TEXT, " +
                        "status INTEGER DEFAULT 0, createdAt DATETIME, updateAt DATETIME, publicKey TEXT DEFAULT '', encryptedHash TEXT DEFAULT '', " +
                        "isDMEnabled INTEGER DEFAULT 0, appPlatform TEXT DEFAULT '', appVersion TEXT DEFAULT '', hashedUserId TEXT DEFAULT '', " +
                        "number TEXT DEFAULT '', UNIQUE (number) ON CONFLICT REPLACE, UNIQUE (userID), UNIQUE (name) ON CONFLICT REPLACE)");

                database(context).setTransactionSuccessful();
            } finally {
                database(context).endTransaction();
            }
            return activeUserID;
        }
        if (cursor.moveToFirst()) {
            activeUserID = cursor.getInt(1);
        }
        cursor.close();
        return activeUserID;
    }

    /**
     * Fills a CUser from the owner's row by position, 1 to 28, matching the users column order;
     * without a row it returns a CUser with its defaults. An IllegalStateException while reading
     * drops the users table.
     */
    public CUser getMyActiveUserInfo() {
        CUser user = new CUser();
        String sql = "SELECT * FROM users WHERE name = ? ORDER BY userID DESC LIMIT 1";
        String[] strings = new String[1];
        strings[0] = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        try (Cursor cursor = database(context).rawQuery(sql, strings)) {
            if (cursor != null && cursor.moveToFirst()) {
                user.setUserID(cursor.getInt(1));
                user.setName(cursor.getString(2));
                user.setUserName(cursor.getString(3));
                user.setDescription(cursor.getString(4));
                user.setContactID(cursor.getLong(5));
                user.setEmail(cursor.getString(6));
                user.setGender(cursor.getString(7));
                user.setPassword(cursor.getString(8));
                user.setProfileImage(cursor.getString(9));
                user.setCity(cursor.getString(10));
                user.setState(cursor.getString(11));
                user.setCountry(cursor.getString(12));
                user.setApiKey(cursor.getString(13));
                user.setFCMID(cursor.getString(14));
                user.setActiveUser(cursor.getInt(15));
                user.setBucketID(cursor.getString(16));
                user.setGeo(cursor.getString(17));
                user.setUTC(cursor.getString(18));
                user.setStatus(cursor.getInt(19));
                user.setCreatedAt(cursor.getString(20));
                user.setUpdatedAt(cursor.getString(21));
                user.setPublicKey(cursor.getString(22));
                user.setEncryptedHash(cursor.getString(23));
                user.setDMEnabled(cursor.getInt(24) == 1);
                user.setAppPlatform(cursor.getString(25));
                user.setAppVersion(cursor.getString(26));
                user.setUserIdHash(cursor.getString(27));
                user.setNumber(cursor.getString(28));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS users");
        }
        return user;
    }

    /**
     * Same column mapping as getMyActiveUserInfo, keyed by userID; returns a default CUser when
     * absent and has no error handling of its own.
     */
    public CUser getActiveUserInfoById(int userId) {
        CUser user = new CUser();
        String sql = "SELECT * FROM users WHERE userID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(userId);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            user.setUserID(cursor.getInt(1));
            user.setName(cursor.getString(2));
            user.setUserName(cursor.getString(3));
            user.setDescription(cursor.getString(4));
            user.setContactID(cursor.getLong(5));
            user.setEmail(cursor.getString(6));
            user.setGender(cursor.getString(7));
            user.setPassword(cursor.getString(8));
            user.setProfileImage(cursor.getString(9));
            user.setCity(cursor.getString(10));
            user.setState(cursor.getString(11));
            user.setCountry(cursor.getString(12));
            user.setApiKey(cursor.getString(13));
            user.setFCMID(cursor.getString(14));
            user.setActiveUser(cursor.getInt(15));
            user.setBucketID(cursor.getString(16));
            user.setGeo(cursor.getString(17));
            user.setUTC(cursor.getString(18));
            user.setStatus(cursor.getInt(19));
            user.setCreatedAt(cursor.getString(20));
            user.setUpdatedAt(cursor.getString(21));
            user.setPublicKey(cursor.getString(22));
            user.setEncryptedHash(cursor.getString(23));
            user.setDMEnabled(cursor.getInt(24) == 1);
            user.setAppPlatform(cursor.getString(25));
            user.setAppVersion(cursor.getString(26));
            user.setUserIdHash(cursor.getString(27));
            user.setNumber(cursor.getString(28));
        }
        cursor.close();
        return user;
    }

    /**
     * Sets only this user's activeAccount to 1; other rows keep whatever value they had.
     */
    public void setUserToActive(int userID) {
        ContentValues cv = new ContentValues();
        cv.put("activeAccount", 1);
        database(context).update("users", cv, "userID=" + userID, null);
    }

    /**
     * Exact name match returning only activeAccount, status and isDMEnabled; the other CUser
     * fields keep their defaults. A SQLiteException drops the users table, as in addUser.
     */
    public CUser getUserStateByNumber(String u_number) {
        CUser user = new CUser();
        try {
            String sql = "SELECT activeAccount, status, isDMEnabled FROM users WHERE name = ?";
            String[] strings = new String[1];
            strings[0] = u_number;
            try (Cursor cursor = database(context).rawQuery(sql, strings)) {
                if (cursor != null && cursor.moveToFirst()) {
                    user.setActiveUser(cursor.getInt(0));
                    user.setStatus(cursor.getInt(1));
                    user.setDMEnabled(cursor.getInt(2) == 1);
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS users");
        }

        return user;
    }

    /**
     * Updates fcmID and updateAt for one userID; no row is created when the user is missing.
     */
    public void updateActiveUserToken(int userID, String token, String updateAt) {
        ContentValues cv = new ContentValues();
        cv.put("fcmID", token);
        cv.put("updateAt", updateAt);
        database(context).update("users", cv, "userID=" + userID, null);
    }

    /**
     * Upserts by contactID. isMember is not written in either branch here: new rows get the
     * default 0 and existing rows keep theirs, unlike addRawContact.
     */
    public void addContact(CContact contact) {
        SQLiteDatabase db = null;
        String sql = "SELECT * FROM contacts WHERE contactID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(contact.getContactID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            db = database(context);

            ContentValues values = new ContentValues();
            values.put("recipientID", contact.getRecipientID());
            values.put("contactID", contact.getContactID());
            values.put("userID", contact.getUserID());
            values.put("numbers", contact.getNumber());
            values.put("rawNumber", contact.getRawNumber());
            values.put("numbersCode", contact.getNumberCode());
            values.put("numbersCountry", contact.getNumberCountry());
            values.put("contactType", contact.getContactType());
            values.put("name", contact.getName());
            values.put("userImage", contact.getUserImage());
            values.put("label", contact.getLabel());
            values.put("description", contact.getDescription());
            values.put("isSync", contact.getIsSync());
            values.put("createdAt", contact.getCreatedAt());
            values.put("updatedAt", contact.getUpdatedAt());
            values.put("hashedNumber", contact.getHashedNumber());
            values.put("isUploaded", contact.isUploaded());

            db.insertOrThrow("contacts", null, values);
        } else {
            db = getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("recipientID", contact.getRecipientID());
            values.put("contactID", contact.getContactID());
            values.put("userID", contact.getUserID());
            values.put("numbers", contact.getNumber());
            values.put("rawNumber", contact.getRawNumber());
            values.put("numbersCode", contact.getNumberCode());
            values.put("numbersCountry", contact.getNumberCountry());
            values.put("contactType", contact.getContactType());
            values.put("name", contact.getName());
            values.put("userImage", contact.getUserImage());
            values.put("label", contact.getLabel());
            values.put("description", contact.getDescription());
            values.put("isSync", contact.getIsSync());
            values.put("createdAt", contact.getCreatedAt());
            values.put("updatedAt", contact.getUpdatedAt());
            values.put("isUploaded", contact.isUploaded());
            values.put("hashedNumber", contact.getHashedNumber());
            values.put("isUploaded", contact.isUploaded());

            String where = "contactID = " + contact.getContactID();
            db.update("contacts", values, where, null);
        }
        cursor.close();
    }

    /**
     * Upserts by the exact numbers value, and the update branch also writes isMember. A null
     * cursor falls through to the update branch.
     */
    public void addRawContact(CContact contact) {
        SQLiteDatabase db = null;
        String sql = "SELECT * FROM contacts WHERE numbers = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(contact.getNumber());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor != null && !cursor.moveToFirst()) {
            db = database(context);

            ContentValues values = new ContentValues();
            values.put("recipientID", contact.getRecipientID());
            values.put("contactID", contact.getContactID());
            values.put("userID", contact.getUserID());
            values.put("numbers", contact.getNumber());
            values.put("rawNumber", contact.getRawNumber());
            values.put("numbersCode", contact.getNumberCode());
            values.put("numbersCountry", contact.getNumberCountry());
            values.put("contactType", contact.getContactType());
            values.put("name", contact.getName());
            values.put("userImage", contact.getUserImage());
            values.put("label", contact.getLabel());
            values.put("description", contact.getDescription());
            values.put("isSync", contact.getIsSync());
            values.put("createdAt", contact.getCreatedAt());
            values.put("updatedAt", contact.getUpdatedAt());
            values.put("hashedNumber", contact.getHashedNumber());
            values.put("isUploaded", contact.isUploaded());

            db.insertOrThrow("contacts", null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("recipientID", contact.getRecipientID());
            values.put("contactID", contact.getContactID());
            values.put("userID", contact.getUserID());
            values.put("numbers", contact.getNumber());
            values.put("rawNumber", contact.getRawNumber());
            values.put("numbersCode", contact.getNumberCode());
            values.put("numbersCountry", contact.getNumberCountry());
            values.put("contactType", contact.getContactType());
            values.put("name", contact.getName());
            values.put("userImage", contact.getUserImage());
            values.put("label", contact.getLabel());
            values.put("description", contact.getDescription());
            values.put("isSync", contact.getIsSync());
            values.put("isMember", contact.getIsMember());
            values.put("createdAt", contact.getCreatedAt());
            values.put("updatedAt", contact.getUpdatedAt());
            values.put("hashedNumber", contact.getHashedNumber());
            values.put("isUploaded", contact.isUploaded());

            String where = "numbers = ?";
            String[] whereArgs = {String.valueOf(contact.getNumber())};
            db = database(context);
            db.update("contacts", values, where, whereArgs);
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Substring match on numbers, taking the first row. Mapping is by position, and numbersCode,
     * numbersCountry, label and description are not read. Returns a default CContact when nothing
     * matches.
     */
    public CContact getContactByNumber(String number) {
        CContact contact = new CContact();
        String sql = "SELECT * FROM contacts WHERE numbers LIKE ?";
        String[] strings = new String[1];
        strings[0] = "%" + number + "%";
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor != null && cursor.moveToFirst()) {
            contact.setCID(cursor.getLong(0));
            contact.setRecipientID(cursor.getInt(1));
            contact.setContactID(cursor.getLong(2));
            contact.setUserID(cursor.getInt(3));
            contact.setNumber(cursor.getString(4));
            contact.setRawNumber(cursor.getString(5));
            contact.setContactType(cursor.getInt(8));
            contact.setName(cursor.getString(9));
            contact.setUserImage(cursor.getString(10));
            contact.setIsSync(cursor.getInt(13));
            contact.setIsMember(cursor.getInt(14));
            contact.setCreatedAt(cursor.getString(15));
            contact.setUpdatedAt(cursor.getString(16));
            // These two are read by name rather than position, since the ALTER in onUpgrade
            // appends isUploaded at the end of an existing table instead of the place it holds in
            // onCreate.
            contact.setHashedNumber(cursor.getString(cursor.getColumnIndex("hashedNumber")));
            contact.setUploaded(cursor.getInt(cursor.getColumnIndex("isUploaded")) == 1);

        }
        if (cursor != null)
            cursor.close();

        return contact;
    }

    /**
     * Per-thread facts collected from the conversation provider in establishThreads and turned
     * there into a box value: 1 for a group, 2 for an unknown single participant, 0 otherwise.
     */
    protected static class ThreadDetails {
        long threadId;
        boolean isGroup;
        boolean isUnknown;

        public ThreadDetails(long threadId, boolean isGroup, boolean isUnknown) {
            this.threadId = threadId;
            this.isGroup = isGroup;
            this.isUnknown = isUnknown;
        }
    }

    /**
     * Upserts a message. A messageID of -1 makes localMessageId the key; any other messageID is
     * the key itself. Updates leave threadID and createdAt as first inserted, and the parts are
     * stored as Gson JSON bytes.
     */
    public void addMessage(CMessage message) {
        SQLiteDatabase db;
        if (message.getMessageID() == -1) {
            String sql = "SELECT * FROM messages WHERE localMessageId = ?";
            String[] strings = new String[1];
            strings[0] = String.valueOf(message.getLocalMessageId());

            Cursor cursor = database(context).rawQuery(sql, strings);
            if (!cursor.moveToFirst()) {
                db = database(context);

                ContentValues values = new ContentValues();
                values.put("messageID", message.getMessageID());
                values.put("userID", message.getUserID());
                values.put("content", message.getContent());
                values.put("threadID", message.getThreadID());
                values.put("topicID", message.getTopicID());
                values.put("channelID", message.getChannelID());
                values.put("isRead", message.getIsRead());
                values.put("isError", message.getIsError());
                values.put("hasSelected", message.getHasSelected());
                values.put("hasAttachment", message.getHasAttachment());
                values.put("messageFrom", message.getMessageFrom());
                values.put("messageType", message.getMessageType());
                values.put("isSync", message.getIsSync());
                values.put("createdAt", message.getCreatedAt());
                values.put("updatedAt", message.getUpdatedAt());
                values.put("fileId", message.getFileId());
                values.put("isImage", message.isImage());
                values.put("filePath", message.getFilePath());
                values.put("localMessageId", message.getLocalMessageId());
                values.put("flag", message.getFlag());
                values.put("flagText", message.getFlagText());
                values.put("isIncognito", message.isIncognito());
                // Serialized against the raw ArrayList type and turned into bytes with the
                // platform charset. getMessageFromMessageID decodes it with new String(bytes) and
                // a TypeToken for ArrayList<Parts>.
                byte[] messageParts = new Gson().toJson(message.getParts(), ArrayList.class).getBytes();
                values.put("messageParts", messageParts);

                db.insertOrThrow("messages", null, values);
            } else {

                db = database(context);

                ContentValues values = new ContentValues();
                values.put("messageID", message.getMessageID());
                values.put("userID", message.getUserID());
                values.put("content", message.getContent());
                values.put("topicID", message.getTopicID());
                values.put("channelID", message.getChannelID());
                values.put("isRead", message.getIsRead());
                values.put("isError", message.getIsError());
                values.put("hasSelected", message.getHasSelected());
                values.put("hasAttachment", message.getHasAttachment());
                values.put("messageFrom", message.getMessageFrom());
                values.put("messageType", message.getMessageType());
                values.put("isSync", message.getIsSync());
                values.put("updatedAt", message.getUpdatedAt());
                values.put("fileId", message.getFileId());
                values.put("isImage", message.isImage());
                values.put("filePath", message.getFilePath());
                values.put("localMessageId", message.getLocalMessageId());
                values.put("flag", message.getFlag());
                values.put("flagText", message.getFlagText());
                values.put("isIncognito", message.isIncognito());
                byte[] messageParts = new Gson().toJson(message.getParts(), ArrayList.class).getBytes();
                values.put("messageParts", messageParts);

                String where = "localMessageId = " + message.getLocalMessageId();
                db.update("messages", values, where, null);
            }
            cursor.close();
        } else {
            String sql = "SELECT * FROM messages WHERE messageID = ?";
            String[] strings = new String[1];
            strings[0] = String.valueOf(message.getMessageID());

            Cursor cursor = database(context).rawQuery(sql, strings);
            if (!cursor.moveToFirst()) {
                db = database(context);

                ContentValues values = new ContentValues();
                values.put("messageID", message.getMessageID());
                values.put("userID", message.getUserID());
                values.put("content", message.getContent());
                values.put("threadID", message.getThreadID());
                values.put("topicID", message.getTopicID());
                values.put("channelID", message.getChannelID());
                values.put("isRead", message.getIsRead());
                values.put("isError", message.getIsError());
                values.put("hasSelected", message.getHasSelected());
                values.put("hasAttachment", message.getHasAttachment());
                values.put("messageFrom", message.getMessageFrom());
                values.put("messageType", message.getMessageType());
                values.put("isSync", message.getIsSync());
                values.put("createdAt", message.getCreatedAt());
                values.put("updatedAt", message.getUpdatedAt());
                values.put("fileId", message.getFileId());
                values.put("isImage", message.isImage());
                values.put("filePath", message.getFilePath());
                values.put("localMessageId", message.getLocalMessageId());
                values.put("flag", message.getFlag());
                values.put("flagText", message.getFlagText());
                values.put("isIncognito", message.isIncognito());
                // Only the messageID-keyed path falls back to a NULL messageParts when serializing
                // runs out of memory; in the localMessageId path the error propagates to the
                // caller.
                try {
                    byte[] messageParts = new Gson().toJson(message.getParts(), ArrayList.class).getBytes();
                    values.put("messageParts", messageParts);
                } catch (OutOfMemoryError oe) {
                    values.putNull("messageParts");
                }

                db.insertOrThrow("messages", null, values);
            } else {

                db = database(context);

                ContentValues values = new ContentValues();
                values.put("messageID", message.getMessageID());
                values.put("userID", message.getUserID());
                values.put("content", message.getContent());
                values.put("topicID", message.getTopicID());
                values.put("channelID", message.getChannelID());
                values.put("isRead", message.getIsRead());
                values.put("isError", message.getIsError());
                values.put("hasSelected", message.getHasSelected());
                values.put("hasAttachment", message.getHasAttachment());
                values.put("messageFrom", message.getMessageFrom());
                values.put("messageType", message.getMessageType());
                values.put("isSync", message.getIsSync());
                values.put("updatedAt", message.getUpdatedAt());
                values.put("fileId", message.getFileId());
                values.put("isImage", message.isImage());
                values.put("filePath", message.getFilePath());
                values.put("localMessageId", message.getLocalMessageId());
                values.put("flag", message.getFlag());
                values.put("flagText", message.getFlagText());
                values.put("isIncognito", message.isIncognito());
                try {
                    byte[] messageParts = new Gson().toJson(message.getParts(), ArrayList.class).getBytes();
                    values.put("messageParts", messageParts);
                } catch (OutOfMemoryError oe) {
                    values.putNull("messageParts");
                }

                String where = "messageID = " + message.getMessageID();
                db.update("messages", values, where, null);
            }
            cursor.close();
        }
    }

    /**
     * Maps a local id to its messageID; the result is -1 when no row exists and also when the
     * row's messageID is still -1.
     */
    public long getMessageIDFromLocalMessageId(long localMessageId) {
        String sql = "SELECT messageID FROM messages WHERE localMessageId = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(localMessageId);
        long messageID = -1;
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            messageID = cursor.getLong(0);
        }
        cursor.close();
        return messageID;
    }

    /**
     * Maps the row by position, mID at 0 to messageParts at 23; a missing message returns a
     * default CMessage.
     */
    public CMessage getMessageFromMessageID(long messageId) {
        CMessage message = new CMessage();
        String sql = "SELECT * FROM messages WHERE messageID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(messageId);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            message.setMID(cursor.getLong(0));
            message.setMessageID(cursor.getLong(1));
            message.setUserID(cursor.getInt(2));
            message.setThreadID(cursor.getLong(3));
            message.setTopicID(cursor.getString(4));
            message.setChannelID(cursor.getLong(5));
            message.setContent(cursor.getString(6));
            message.setIsRead(cursor.getInt(7));
            message.setIsError(cursor.getInt(8));
            message.setHasSelected(cursor.getInt(9));
            message.setHasAttachment(cursor.getInt(10));
            message.setMessageFrom(cursor.getInt(11));
            message.setMessageType(cursor.getInt(12));
            message.setIsSync(cursor.getInt(13));
            message.setCreatedAt(cursor.getString(14));
            message.setUpdatedAt(cursor.getString(15));
            message.setFileId(cursor.getLong(16));
            message.setImage(cursor.getInt(17) != 0);
            message.setFilePath(cursor.getString(18));
            message.setLocalMessageId(cursor.getLong(19));
            message.setFlag(cursor.getInt(20));
            message.setFlagText(cursor.getString(21));
            message.setIncognito(cursor.getInt(22) != 0);

            byte[] blob = cursor.getBlob(23);
            String blobString = new String(blob);
            Type type = new TypeToken<ArrayList<Parts>>() {
            }.getType();
            ArrayList<Parts> parts = new Gson().fromJson(blobString, type);
            message.setParts(parts);
        }
        cursor.close();
        return message;
    }

    /**
     * Updates every row with this local id; nothing happens when there is none.
     */
    public void updateMessageFlag(long localMessageId, int flag, String flagText) {
        ContentValues cv = new ContentValues();
        cv.put("flag", flag);
        cv.put("flagText", flagText);
        database(context).update("messages", cv, "localMessageId=" + localMessageId, null);
    }

    /**
     * false when no row has this local id.
     */
    public boolean isIncognito(long localMessageId) {
        String sql = "SELECT isIncognito FROM messages WHERE localMessageId = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(localMessageId);
        boolean isIncognito = false;
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            isIncognito = cursor.getInt(0) != 0;
        }
        cursor.close();
        return isIncognito;
    }

    /**
     * Upserts by threadID, the table's primary key; the update rewrites the same three columns.
     */
    public void addMessageConversion(CMessageConversion conversion) {
        String sql = "SELECT * FROM message_conversion WHERE threadID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(conversion.getThreadID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("threadID", conversion.getThreadID());
            values.put("channelID", conversion.getChannelID());
            values.put("createdAt", conversion.getCreatedAt());

            db.insertOrThrow("message_conversion", null, values);
        } else {
            SQLiteDatabase db = database(context);
            ContentValues values = new ContentValues();
            values.put("threadID", conversion.getThreadID());
            values.put("channelID", conversion.getChannelID());
            values.put("createdAt", conversion.getCreatedAt());

            // The quoted id still matches the INTEGER key because SQLite converts the text through
            // the column's affinity before comparing.
            String where = "threadID = '" + conversion.getThreadID() + "'";
            db.update("message_conversion", values, where, null);
        }
        cursor.close();
    }

    /**
     * Returns a default CMessageConversion when the thread has no row.
     */
    public CMessageConversion getMessageConversation(long threadID) {
        CMessageConversion conversion = new CMessageConversion();
        String sql = "SELECT * FROM message_conversion WHERE threadID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(threadID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor != null && cursor.moveToFirst()) {
            conversion.setThreadID(cursor.getLong(0));
            conversion.setChannelID(cursor.getLong(1));
            conversion.setCreatedAt(cursor.getString(2));
        }
        if (cursor != null)
            cursor.close();
        return conversion;
    }

    /**
     * Column 1 is channelID; -1 when the thread has no mapping.
     */
    public long getChannelIDFromThreadID(long threadID) {
        String sql = "SELECT * FROM message_conversion WHERE threadID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(threadID);
        long channelID = -1;
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            channelID = cursor.getLong(1);
        }
        cursor.close();
        return channelID;
    }

    /**
     * Reverse lookup; when several threads share one channel, the first row found wins.
     */
    public long getThreadIDFromChannelID(long channelID) {
        String sql = "SELECT threadID FROM message_conversion WHERE channelID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(channelID);
        long threadID = -1;
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            threadID = cursor.getLong(0);
        }
        cursor.close();
        return threadID;
    }

    /**
     * Column 1 is name; "" when the channel is unknown.
     */
    public String getGroupNameFromChannelID(long channelID) {
        String groupName = "";
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(channelID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            groupName = cursor.getString(1);
        }
        cursor.close();
        return groupName;
    }

    /**
     * Column 8 is groupProfileImagePath; "" when the channel is unknown.
     */
    public String getGroupProfileImagePath(long channelID) {
        String pathLocal = "";
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(channelID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            pathLocal = cursor.getString(8);
        }
        cursor.close();
        return pathLocal;
    }

    /**
     * Column 7 is groupProfileImageID; -1 when the channel is unknown.
     */
    public long getGroupImageIdFromChannel(long channelID) {
        long fileID = -1;
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(channelID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            fileID = cursor.getLong(7);
        }
        cursor.close();
        return fileID;
    }

    /**
     * Upserts by channelID; updates keep topicID, createdBy and createdAt from the first insert.
     */
    public void addChannel(CChannel channel) {
        SQLiteDatabase db = null;
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(channel.getChannelID());
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            db = database(context);

            ContentValues values = new ContentValues();
            values.put("channelID", channel.getChannelID());
            values.put("name", channel.getName());
            values.put("topicID", channel.getTopicID());
            values.put("userIDs", channel.getUserIDs());
            values.put("createdBy", channel.getCreatedBy());
            values.put("createdAt", channel.getCreatedAt());
            values.put("updatedAt", channel.getUpdatedAt());
            values.put("groupProfileImageID", channel.getGroupProfileImageID());
            values.put("groupProfileImagePath", channel.getGroupProfileImagePath());

            db.insertOrThrow("channels", null, values);
        } else {

            db = database(context);

            ContentValues values = new ContentValues();
            values.put("name", channel.getName());
            values.put("userIDs", channel.getUserIDs());
            values.put("updatedAt", channel.getUpdatedAt());
            values.put("groupProfileImageID", channel.getGroupProfileImageID());
            values.put("groupProfileImagePath", channel.getGroupProfileImagePath());

            String where = "channelID = " + channel.getChannelID();
            db.update("channels", values, where, null);

        }
        cursor.close();
    }


    /**
     * Keyed by dmID for the lookup, but an insert lets AUTOINCREMENT choose the id, so the
     * object's dmID only matters for finding an existing row. localMessageId is not written and
     * keeps its default of -1. Updates change content, delay, type and updatedAt only.
     */
    public void addOrUpdateDrunkMessage(CDrunkMessage dMessage) {
        SQLiteDatabase db = null;
        String sql = "SELECT * FROM drunk_messages WHERE dmID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(dMessage.getDmID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            db = database(context);

            ContentValues values = new ContentValues();
            values.put("content", dMessage.getContent());
            values.put("delay", dMessage.getDelay());
            values.put("type", dMessage.getType());
            values.put("recipientNumber", dMessage.getRecipientNumber());
            values.put("createdBy", dMessage.getCreatedBy());
            values.put("channelID", dMessage.getChannelID());
            values.put("threadID", dMessage.getThreadID());
            values.put("createdAt", dMessage.getCreatedAt());
            values.put("updatedAt", dMessage.getUpdatedAt());

            db.insertOrThrow("drunk_messages", null, values);
        } else {

            db = database(context);

            ContentValues values = new ContentValues();
            values.put("content", dMessage.getContent());
            values.put("delay", dMessage.getDelay());
            values.put("type", dMessage.getType());
            values.put("updatedAt", dMessage.getCreatedAt());

            String where = "dmID = " + dMessage.getDmID();
            db.update("drunk_messages", values, where, null);

        }
        cursor.close();
    }

    /**
     * Returns every drunk message whose delay is at or before now, ordered by createdAt
     * descending. delay and now are compared as stored, so both need the same format, one whose
     * order follows time. localMessageId is not read.
     */
    public List<CDrunkMessage> getDrunkMessages(String now, int dmID) {
        List<CDrunkMessage> dMessages = new ArrayList<>();
        String sql = "SELECT * FROM drunk_messages WHERE delay <= ? ORDER BY createdAt DESC";
        String[] strings = new String[1];
        strings[0] = now;
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                CDrunkMessage dMessage = new CDrunkMessage();
                dMessage.setDmID(cursor.getLong(0));
                dMessage.setContent(cursor.getString(1));
                dMessage.setDelay(cursor.getString(2));
                dMessage.setType(cursor.getInt(3));
                dMessage.setRecipientNumber(cursor.getString(4));
                dMessage.setCreatedBy(cursor.getInt(5));
                dMessage.setChannelID(cursor.getLong(6));
                dMessage.setThreadID(cursor.getLong(7));
                dMessage.setCreatedAt(cursor.getString(8));
                dMessage.setUpdatedAt(cursor.getString(9));

                dMessages.add(dMessage);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return dMessages;
    }

    /**
     * Deletes every row due by the given cut-off. Using the same value passed to getDrunkMessages
     * removes exactly the rows that call returned, unless rows were added in between.
     */
    public void removeSentDrunkMessages(String delay) {
        String sql = "DELETE FROM drunk_messages WHERE delay <= ?";
        database(context).execSQL(sql, new Object[]{String.valueOf(delay)});
    }

    /**
     * Returns the new row id after an insert, or the given emID after an update. Updates leave
     * recipient, creator, channel, thread and createdAt unchanged.
     */
    public long addOrUpdateExplodeMessage(CExplodeMessage eMessage) {

        long id = eMessage.getEmID();

        String sql = "SELECT * FROM explode_messages WHERE emID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(eMessage.getEmID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("content", eMessage.getContent());
            values.put("delay", eMessage.getDelay());
            values.put("delayMillis", eMessage.getDelayMillis());
            values.put("isDataMessage", eMessage.isDataMessage());
            values.put("type", eMessage.getType());
            values.put("recipientNumber", eMessage.getRecipientNumber());
            values.put("createdBy", eMessage.getCreatedBy());
            values.put("channelID", eMessage.getChannelID());
            values.put("threadID", eMessage.getThreadID());
            values.put("createdAt", eMessage.getCreatedAt());
            values.put("updatedAt", eMessage.getUpdatedAt());

            long rowid = db.insertOrThrow("explode_messages", null, values);

            id = rowid;
        } else {

            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("content", eMessage.getContent());
            values.put("delay", eMessage.getDelay());
            values.put("delayMillis", eMessage.getDelayMillis());
            values.put("isDataMessage", eMessage.isDataMessage());
            values.put("type", eMessage.getType());
            values.put("updatedAt", eMessage.getCreatedAt());

            String where = "emID = " + eMessage.getEmID();
            db.update("explode_messages", values, where, null);

        }
        cursor.close();

        return id;
    }

    /**
     * Same scheme as addOrUpdateExplodeMessage, keyed by dmID; a null message Uri is stored as "".
     */
    public long addOrUpdateDisappearingMessage(DisappearingMessage eMessage) {

        long id = eMessage.getEmID();

        String sql = "SELECT * FROM disappearing_messages WHERE dmID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(eMessage.getEmID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("content", eMessage.getContent());
            values.put("delay", eMessage.getDelay());
            values.put("delayMillis", eMessage.getDelayMillis());
            values.put("isDataMessage", eMessage.isDataMessage());
            values.put("type", eMessage.getType());
            values.put("recipientNumber", eMessage.getRecipientNumber());
            values.put("createdBy", eMessage.getCreatedBy());
            values.put("channelID", eMessage.getChannelID());
            values.put("threadID", eMessage.getThreadID());
            values.put("createdAt", eMessage.getCreatedAt());
            values.put("updatedAt", eMessage.getUpdatedAt());
            values.put("mUri", eMessage.getMessageUri() != null ? eMessage.getMessageUri().toString() : "");

            long rowid = db.insertOrThrow("disappearing_messages", null, values);

            id = rowid;
        } else {

            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("content", eMessage.getContent());
            values.put("delay", eMessage.getDelay());
            values.put("delayMillis", eMessage.getDelayMillis());
            values.put("isDataMessage", eMessage.isDataMessage());
            values.put("type", eMessage.getType());
            values.put("updatedAt", eMessage.getCreatedAt());
            values.put("mUri", eMessage.getMessageUri() != null ? eMessage.getMessageUri().toString() : "");

            String where = "dmID = " + eMessage.getEmID();
            db.update("disappearing_messages", values, where, null);

        }
        cursor.close();

        return id;
    }

    /**
     * dmID is the primary key, so the loop sees at most one row, and a missing id returns a
     * default DisappearingMessage. Column 12, mUri, is parsed back into a Uri, an empty one when
     * "" was stored.
     */
    public DisappearingMessage getDisappearingMessageByDmId(long dmID) {
        DisappearingMessage eMessage = new DisappearingMessage();
        String sql = "SELECT * FROM disappearing_messages WHERE dmID = ? ";
        String[] strings = new String[1];
        strings[0] = String.valueOf(dmID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                eMessage.setEmID(cursor.getLong(0));
                eMessage.setContent(cursor.getString(1));
                eMessage.setDelay(cursor.getString(2));
                eMessage.setDelayMillis(cursor.getLong(3));
                eMessage.setDataMessage(cursor.getInt(4) == 1);
                eMessage.setType(cursor.getInt(5));
                eMessage.setRecipientNumber(cursor.getString(6));
                eMessage.setCreatedBy(cursor.getInt(7));
                eMessage.setChannelID(cursor.getLong(8));
                eMessage.setThreadID(cursor.getLong(9));
                eMessage.setCreatedAt(cursor.getString(10));
                eMessage.setUpdatedAt(cursor.getString(11));
                eMessage.setMessageUri(Uri.parse(cursor.getString(12)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return eMessage;
    }

    /**
     * Despite the parameter name, this filters on threadID. Rows whose threadID is -1 are dropped,
     * so calling with -1 returns an empty list; for any other value that check cannot drop a row,
     * because the query already matched that id.
     */
    public ArrayList<DisappearingMessage> getDisappearingMessage(long dmID) {
        ArrayList<DisappearingMessage> messageList = new ArrayList<>();
        String sql = "SELECT * FROM disappearing_messages WHERE threadID = ? ";
        String[] strings = new String[1];
        strings[0] = String.valueOf(dmID);
        Cursor cursor = database(context).rawQuery(sql, strings);

        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                DisappearingMessage eMessage = new DisappearingMessage();
                eMessage.setEmID(cursor.getLong(0));
                eMessage.setContent(cursor.getString(1));
                eMessage.setDelay(cursor.getString(2));
                eMessage.setDelayMillis(cursor.getLong(3));
                eMessage.setDataMessage(cursor.getInt(4) == 1);
                eMessage.setType(cursor.getInt(5));
                eMessage.setRecipientNumber(cursor.getString(6));
                eMessage.setCreatedBy(cursor.getInt(7));
                eMessage.setChannelID(cursor.getLong(8));
                eMessage.setThreadID(cursor.getLong(9));
                eMessage.setCreatedAt(cursor.getString(10));
                eMessage.setUpdatedAt(cursor.getString(11));
                eMessage.setMessageUri(Uri.parse(cursor.getString(12)));
                if (eMessage.getThreadID() != -1)
                    messageList.add(eMessage);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return messageList;
    }

    /**
     * Deletes one row by its key; an unknown id deletes nothing.
     */
    public void removeSentDisappearingMessage(long dmID) {
        String sql = "DELETE FROM disappearing_messages WHERE dmID = " + dmID;
        database(context).execSQL(sql);
    }

    /**
     * emID is the primary key, so at most one row is mapped; a missing id returns a default
     * CExplodeMessage.
     */
    public CExplodeMessage getExplodeMessage(long emID) {
        CExplodeMessage eMessage = new CExplodeMessage();
        String sql = "SELECT * FROM explode_messages WHERE emID = ? ";
        String[] strings = new String[1];
        strings[0] = String.valueOf(emID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                eMessage.setEmID(cursor.getLong(0));
                eMessage.setContent(cursor.getString(1));
                eMessage.setDelay(cursor.getString(2));
                eMessage.setDelayMillis(cursor.getLong(3));
                eMessage.setDataMessage(cursor.getInt(4) == 1);
                eMessage.setType(cursor.getInt(5));
                eMessage.setRecipientNumber(cursor.getString(6));
                eMessage.setCreatedBy(cursor.getInt(7));
                eMessage.setChannelID(cursor.getLong(8));
                eMessage.setThreadID(cursor.getLong(9));
                eMessage.setCreatedAt(cursor.getString(10));
                eMessage.setUpdatedAt(cursor.getString(11));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return eMessage;
    }

    /**
     * Deletes one row by its key; an unknown id deletes nothing.
     */
    public void removeSentExplodeMessage(long emID) {
        String sql = "DELETE FROM explode_messages WHERE emID = " + emID;
        database(context).execSQL(sql);
    }

    /**
     * Upserts by imageID. Because imageID is the INTEGER PRIMARY KEY, an insert returns that same
     * id as its row id, e.g. image 42 gives 42. Inserts leave pathLocal at '', while updates set
     * it but keep channelID and createdAt.
     */
    public long addImage(CImage image) {
        SQLiteDatabase db = null;
        long rowid = image.getImageID();
        String sql = "SELECT * FROM images WHERE imageID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(image.getImageID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            db = database(context);

            ContentValues values = new ContentValues();
            values.put("imageID", image.getImageID());
            values.put("name", image.getName());
            values.put("pathSmall", image.getPathSmall());
            values.put("pathLarge", image.getPathLarge());
            values.put("userID", image.getUserID());
            values.put("channelID", image.getChannelID());
            values.put("createdAt", image.getCreatedAt());
            values.put("updatedAt", image.getUpdatedAt());

            rowid = db.insertOrThrow("images", null, values);
        } else {

            db = database(context);

            ContentValues values = new ContentValues();
            values.put("name", image.getName());
            values.put("pathSmall", image.getPathSmall());
            values.put("pathLarge", image.getPathLarge());
            values.put("pathLocal", image.getPathLocal());
            values.put("userID", image.getUserID());
            values.put("updatedAt", image.getUpdatedAt());

            String where = "imageID = " + image.getImageID();
            db.update("images", values, where, null);

        }
        cursor.close();
        return rowid;
    }

    /**
     * Mapped by position, imageID at 0 to updatedAt at 8; a default CImage when absent.
     */
    public CImage getImageFromImageID(long imageID) {
        CImage image = new CImage();
        String sql = "SELECT * FROM images WHERE imageID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(imageID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            image.setImageID(cursor.getLong(0));
            image.setName(cursor.getString(1));
            image.setPathSmall(cursor.getString(2));
            image.setPathLarge(cursor.getString(3));
            image.setPathLocal(cursor.getString(4));
            image.setUserID(cursor.getInt(5));
            image.setChannelID(cursor.getLong(6));
            image.setCreatedAt(cursor.getString(7));
            image.setUpdatedAt(cursor.getString(8));
        }
        cursor.close();
        return image;
    }

    /**
     * Updates only pathLocal; no row is created for an unknown image.
     */
    public void updateImageLocalPath(long imageID, String pathLocal) {
        ContentValues cv = new ContentValues();
        cv.put("pathLocal", pathLocal);
        database(context).update("images", cv, "imageID=" + imageID, null);
    }

    /**
     * Column 4 is pathLocal; "" when the image is unknown.
     */
    public String getImageLocalPath(long imageID) {
        String pathLocal = "";
        String sql = "SELECT * FROM images WHERE imageID = " + imageID;
        Cursor cursor = database(context).rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            pathLocal = cursor.getString(4);
        }
        cursor.close();
        return pathLocal;
    }

    /**
     * Same scheme as addImage: an insert returns the fileID, pathLocal starts as '', and updates
     * change only path, pathLocal and updatedAt.
     */
    public long addFile(CFile file) {
        long rowid = file.getFileID();
        String sql = "SELECT * FROM files WHERE fileID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(file.getFileID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("fileID", file.getFileID());
            values.put("name", file.getName());
            values.put("path", file.getPath());
            values.put("userID", file.getUserID());
            values.put("channelID", file.getChannelID());
            values.put("createdAt", file.getCreatedAt());
            values.put("updatedAt", file.getUpdatedAt());

            rowid = db.insertOrThrow("files", null, values);

        } else {

            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("path", file.getPath());
            values.put("pathLocal", file.getPathLocal());
            values.put("updatedAt", file.getUpdatedAt());

            String where = "fileID = " + file.getFileID();
            db.update("files", values, where, null);

        }
        cursor.close();
        return rowid;
    }

    /**
     * Returns the new cmID on insert, otherwise the given one. Updates leave mID, recipient,
     * creator, channel, thread and localMessageId as inserted. Parts are stored the way addMessage
     * stores them.
     */
    public long addOrUpdateConfirmMessage(CConfirmedMessage cMessage) {
        long rowid = cMessage.getCmID();
        String sql = "SELECT * FROM confirm_messages WHERE cmID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(cMessage.getCmID());

        Cursor cursor = database(context).rawQuery(sql, strings);
        if (!cursor.moveToFirst()) {
            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("mID", cMessage.getmID());
            values.put("content", cMessage.getContent());
            values.put("delay", cMessage.getDelay());
            values.put("recipientNumber", cMessage.getRecipientNumber());
            values.put("createdBy", cMessage.getCreatedBy());
            values.put("channelID", cMessage.getChannelID());
            values.put("threadID", cMessage.getThreadID());
            values.put("createdAt", cMessage.getCreatedAt());
            values.put("updatedAt", cMessage.getUpdatedAt());
            values.put("localMessageId", cMessage.getLocalMessageId());
            byte[] messageParts = new Gson().toJson(cMessage.getParts(), ArrayList.class).getBytes();
            values.put("messageParts", messageParts);

            rowid = db.insertOrThrow("confirm_messages", null, values);

        } else {

            SQLiteDatabase db = database(context);

            ContentValues values = new ContentValues();
            values.put("content", cMessage.getContent());
            values.put("delay", cMessage.getDelay());
            values.put("updatedAt", cMessage.getCreatedAt());
            byte[] messageParts = new Gson().toJson(cMessage.getParts(), ArrayList.class).getBytes();
            values.put("messageParts", messageParts);

            String where = "cmID = " + cMessage.getCmID();
            db.update("confirm_messages", values, where, null);

        }
        cursor.close();
        return rowid;
    }

    /**
     * Mapped by position, cmID at 0 to messageParts at 11, whose JSON is decoded back into
     * ArrayList<Parts>; a default object when absent.
     */
    public CConfirmedMessage getConfirmedMessage(long cmID) {
        CConfirmedMessage cMessage = new CConfirmedMessage();
        String sql = "SELECT * FROM confirm_messages WHERE cmID = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(cmID);
        Cursor cursor = database(context).rawQuery(sql, strings);
        if (cursor.moveToFirst()) {
            cMessage.setCmID(cursor.getLong(0));
            cMessage.setmID(cursor.getLong(1));
            cMessage.setContent(cursor.getString(2));
            cMessage.setDelay(cursor.getString(3));
            cMessage.setRecipientNumber(cursor.getString(4));
            cMessage.setCreatedBy(cursor.getInt(5));
            cMessage.setChannelID(cursor.getLong(6));
            cMessage.setThreadID(cursor.getLong(7));
            cMessage.setCreatedAt(cursor.getString(8));
            cMessage.setUpdatedAt(cursor.getString(9));
            cMessage.setLocalMessageId(cursor.getLong(10));

            byte[] blob = cursor.getBlob(11);
            String blobString = new String(blob);
            Type type = new TypeToken<ArrayList<Parts>>() {
            }.getType();
            ArrayList<Parts> parts = new Gson().fromJson(blobString, type);
            cMessage.setMessageParts(parts);
        }
        cursor.close();
        return cMessage;
    }

    public void removeConfirmedMessage(long cmID) {
        String sql = "DELETE FROM confirm_messages WHERE cmID = " + cmID;
        database(context).execSQL(sql);
    }

    /**
     * Deletes every confirm row for a message. On failure the error is reported, the connection
     * reset and the delete repeated once, with any second failure reaching the caller.
     */
    public void removeConfirmedMessageWithMID(long mID) {
        String sql = "DELETE FROM confirm_messages WHERE mID = " + mID;
        try {
            database(context).execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            ensureActionable(context);
            database(context).execSQL(sql);
        }
    }

    /**
     * An id of -1 inserts with a new autoincrement id. Any other id updates that row when it
     * exists; when it does not, the row is inserted without the id, so it gets a new one rather
     * than the given value.
     */
    public void insertNotification(MeiNotification notification) {
        ContentValues cv = new ContentValues();
        cv.put("title", notification.getTitle());
        cv.put("body", notification.getBody());
        cv.put("data", notification.getData());
        cv.put("type", notification.getType());
        cv.put("read", notification.isRead());
        cv.put("timestamp", notification.getTimestamp());
        cv.put("specific_user", notification.isSpecificUser());
        cv.put("expiry", notification.getExpiry());
        cv.put("user_response", notification.getResponse());
        cv.put("priority_level", notification.getPriorityLevel());
        cv.put("contact", notification.getContact());
        if (notification.getId() != -1) {
            boolean hasID = false;

            String sql = "SELECT * FROM mei_notifications WHERE id = ?";
            String[] strings = new String[1];
            strings[0] = String.valueOf(notification.getId());

            Cursor c = database(context).rawQuery(sql, strings);
            if (c.moveToFirst()) {
                hasID = true;
            }
            if (hasID) {
                cv.put("id", notification.getId());
                String where = "id = " + notification.getId();
                database(context).update("mei_notifications", cv, where, null);

                c.close();
            } else {
                c.close();
                database(context).insertOrThrow("mei_notifications", null, cv);
            }
        } else {
            database(context).insertOrThrow("mei_notifications", null, cv);
        }

    }

    /**
     * Deletes by id; an unknown id deletes nothing.
     */
    public void removeNotification(MeiNotification notification) {
        database(context).delete("mei_notifications", "id = " + notification.getId(), null);
    }

    /**
     * Returns the notifications whose read flag is 0, reading each column by name.
     */
    public List<MeiNotification> getUnreadNotifications() {
        List<MeiNotification> notifications = new ArrayList<>();

        String selectQuery = "Select * from mei_notifications WHERE read =  0";
        Cursor cursorNoti = database(context).rawQuery(selectQuery, null);

        if (cursorNoti != null && cursorNoti.moveToFirst()) {
            do {
                MeiNotification notification = new MeiNotification();
                notification.setId(cursorNoti.getLong(cursorNoti.getColumnIndex("id")));
                notification.setTitle(cursorNoti.getString(cursorNoti.getColumnIndex("title")));
                notification.setBody(cursorNoti.getString(cursorNoti.getColumnIndex("body")));
                notification.setData(cursorNoti.getString(cursorNoti.getColumnIndex("data")));
                notification.setType(cursorNoti.getInt(cursorNoti.getColumnIndex("type")));
                notification.setRead(cursorNoti.getInt(cursorNoti.getColumnIndex("read")) == 1);
                notification.setTimestamp(cursorNoti.getLong(cursorNoti.getColumnIndex("timestamp")));
                notification.setSpecificUser(cursorNoti.getInt(cursorNoti.getColumnIndex("specific_user")) == 1);
                notification.setExpiry(cursorNoti.getLong(cursorNoti.getColumnIndex("expiry")));
                notification.setResponse(cursorNoti.getString(cursorNoti.getColumnIndex("user_response")));
                notification.setPriorityLevel(cursorNoti.getInt(cursorNoti.getColumnIndex("priority_level")));
                notification.setContact(cursorNoti.getString(cursorNoti.getColumnIndex("contact")));

                notifications.add(notification);
            } while (cursorNoti.moveToNext());
        }
        if (cursorNoti != null)
            cursorNoti.close();

        return notifications;
    }

    /**
     * Returns the saved thread name, or "" when no row exists; a stored null comes back as null.
     * Any failure is reported, the connection reset and the query run once more.
     */
    public String getThreadName(long threadID) {
        String name = "";

        try {
            SQLiteDatabase db = database(context);

            String sql = "SELECT name FROM user_threads WHERE id = " + threadID + " LIMIT 1";
            try (Cursor cursor = db.rawQuery(sql, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            ensureActionable(context);

            SQLiteDatabase db = database(context);

            String sql = "SELECT name FROM user_threads WHERE id = " + threadID + " LIMIT 1";
            try (Cursor cursor = db.rawQuery(sql, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }

        return name;
    }

    /**
     * Upserts the name keyed by thread id, and an id of -1 is inserted as a row with id -1 without
     * a lookup. When the database is marked synced, the name is also passed to
     * DataSource.INSTANCE.updateConversationTitle.
     */
    public void setThreadName(long threadId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("id", threadId);
        cv.put("name", name);

        if (threadId != -1) {
            boolean hasId = false;

            String sql = "SELECT * FROM user_threads WHERE id = ?";
            String[] strings = new String[1];
            strings[0] = String.valueOf(threadId);

            try (Cursor c = database(context).rawQuery(sql, strings)) {
                if (c.moveToFirst()) {
                    hasId = true;
                }
                if (!hasId) {
                    database(context).insertOrThrow("user_threads", null, cv);
                } else {
                    String where = "id = " + threadId;
                    database(context).update("user_threads", cv, where, null);
                }
            }
        } else {
            database(context).insertOrThrow("user_threads", null, cv);
        }
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED))
            DataSource.INSTANCE.updateConversationTitle(context, threadId, name);
    }

    /**
     * Upserts only id and box; a new row gets name '' and pic_uri NULL from the column defaults.
     */
    public void setThreadBox(long threadId, long box) {
        String sql = "SELECT id FROM user_threads WHERE id = ?";
        String[] strings = new String[1];
        strings[0] = String.valueOf(threadId);

        try (Cursor c = database(context).rawQuery(sql, strings)) {
            ContentValues cv = new ContentValues();
            cv.put("id", threadId);
            cv.put("box", box);

            if (!c.moveToFirst()) {
                database(context).insertOrThrow("user_threads", null, cv);
            } else {
                String where = "id = " + threadId;
                database(context).update("user_threads", cv, where, null);
            }
        }
    }

    /**
     * true when at least two labels are visible; LIMIT 2 caps the result, so getCount is 0, 1 or
     * 2.
     */
    public boolean canHideLabels() {
        String sql = "SELECT id FROM thread_labels WHERE visible = 1 LIMIT 2";
        try (Cursor c = database(context).rawQuery(sql, null)) {
            return c != null && c.getCount() > 1;
        }
    }

    /**
     * Returns notifications_enabled (1 or 0) when the governing rule changed after delay,
     * otherwise -1. Labels linked to the thread are checked first, newest noti_rule_changed first;
     * only when the thread has no linked label does its box's label decide. Example: a label
     * changed at time T with delay T - 1 returns its flag, while delay T or later returns -1.
     */
    public int getNotificationStatus(long threadId, long delay) {
        String sql = "SELECT l.noti_rule_changed, l.notifications_enabled FROM thread_labels l " + "INNER JOIN " +
                "labels_to_threads lt ON (l.id = lt.label_id) " + "INNER JOIN " +
                "user_threads t ON (lt.thread_id = t.id) " + "WHERE t.id = " + threadId +
                " ORDER BY l.noti_rule_changed DESC";

        // Parses in the device's default time zone, the same one setLabelNotifications formats
        // with, so the result compares with delay as epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long result;

        try (Cursor c = database(context).rawQuery(sql, null)) {
            if (c != null && c.moveToFirst()) {
                String d = c.getString(0);
                // SQLite sorts NULL lowest, so DESC puts labels whose rule never changed last; a
                // null first row therefore means none of the thread's labels changed, and -1 is
                // returned.
                if (d != null) {
                    try {
                        result = Objects.requireNonNull(dateFormat.parse(d)).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparsable date counts as 0, which is not after any non-negative
                        // delay, so -1 follows.
                        result = 0;
                    }
                    if (result > delay) {
                        result = c.getInt(1);
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else {
                // No labels on the thread, so the label whose box equals the thread's box decides
                // instead.
                result = -1;
            }
        }
        if (result == -1) {
            sql = "SELECT l.noti_rule_changed, l.notifications_enabled FROM thread_labels l " + "INNER JOIN " +
                    "user_threads t ON (l.box = t.box) " + "WHERE t.id = " + threadId +
                    " ORDER BY l.noti_rule_changed DESC LIMIT 1";
            try (Cursor c = database(context).rawQuery(sql, null)) {
                if (c != null && c.moveToFirst()) {
                    String d = c.getString(0);
                    // A null date here leaves result at -1, which is what the method then returns.
                    if (d != null) {
                        try {
                            result = dateFormat.parse(d).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            result = 0;
                        }
                        if (result > delay) {
                            result = c.getInt(1);
                        } else {
                            return -1;
                        }
                    }
                } else {
                    return -1;
                }
            }
        }
        return (int) result;
    }

    /**
     * Stores the flag as 1 or 0 and stamps noti_rule_changed with the current local time, which
     * getNotificationStatus compares against its delay.
     */
    public void setLabelNotifications(long labelId, boolean show) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("notifications_enabled", show);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date(System.currentTimeMillis());
        String formattedDate = dateFormat.format(now);
        contentValues.put("noti_rule_changed", formattedDate);

        database(context).update("thread_labels", contentValues, "id = " + labelId, null);
    }

    /**
     * Defaults to 1, enabled, when the label is missing or the query fails.
     */
    public int getLabelNotifications(long labelId) {
        try {
            String sql = "SELECT notifications_enabled FROM thread_labels WHERE id = " + labelId;
            try (Cursor c = database(context).rawQuery(sql, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * First label carrying this exact tag key and value, built with box -1 when the column is NULL
     * and isTag true; null when none exists.
     */
    public Label getTag(String tagKey, String tagValue) {
        String tagQuery = "SELECT  id, name, position, visible, box, tag_key  FROM thread_labels" +
                " WHERE tag_key NOT NULL" +
                " AND tag_key = ?" +
                " AND tag_val = ? LIMIT 1";
        String[] tagArgs = {String.valueOf(tagKey), String.valueOf(tagValue)};
        try (Cursor tagCursor = database(context).rawQuery(tagQuery, tagArgs)) {
            if (tagCursor != null && tagCursor.moveToFirst()) {
                return new Label(tagCursor.getLong(0), tagCursor.getString(1), tagCursor.getInt(2), tagCursor.getInt(3) == 1,
                        tagCursor.isNull(4) ? -1L : tagCursor.getLong(4), !tagCursor.isNull(5));
            }
            return null;
        }
    }

    /**
     * returns all the information that user tags provide about a user
     */
    public List<Tag> getTags(String number) {
        try {
            List<Tag> tags = new ArrayList<>();
            long threadId;
            // The device owner's own tags live under thread id -10; other numbers are resolved to
            // their conversation thread, where -1 means no thread and an empty result.
            if (number.equalsIgnoreCase(TagDataHandler.userPhone))
                threadId = -10L;
            else
                threadId = Utils.getThreadId(context, number);

            if (threadId == -1)
                return tags;

            // The age tag comes from contact_age, not thread_labels, and carries label id -1.
            int age = getAge(number);
            if (age > -1) {
                String ageTitle = "Age " + age;
                String ageValue = String.valueOf(age);
                tags.add(new Tag(ageTitle, "age", ageValue, threadId, -1, number));
            }
            try {
                // box IS NULL takes every non-box label linked to the thread, so plain labels
                // appear too, with null tag_key and tag_val.
                String sql = "SELECT name, tag_key, tag_val, id FROM thread_labels WHERE box IS NULL AND " +
                        "id IN (SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadId + ")";
                try (Cursor c = database(context).rawQuery(sql, null)) {
                    if (c.moveToFirst()) {
                        do {
                            String labelName = c.getString(0);
                            String tagKey = c.getString(1);
                            String tagValue = c.getString(2);
                            int label_id = c.getInt(3);

                            Tag userTag = new Tag(labelName, tagKey, tagValue, threadId, label_id, number);
                            tags.add(userTag);
                        } while (c.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return tags;
        } catch (Exception e) {
            // Outer failure: the error is reported, the connection reset and the list built again
            // from scratch. An exception outside the inner try now reaches the caller.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            ensureActionable(context);
            List<Tag> lessTags = new ArrayList<>();
            long threadId;
            if (number.equalsIgnoreCase(TagDataHandler.userPhone))
                threadId = -10L;
            else
                threadId = Utils.getThreadId(context, number);

            if (threadId == -1)
                return lessTags;
            int age = getAge(number);
            if (age > -1) {
                String ageTitle = "Age " + age;
                String ageValue = String.valueOf(age);
                lessTags.add(new Tag(ageTitle, "age", ageValue, threadId, -1, number));
            }
            try {
                String sql = "SELECT name, tag_key, tag_val, id FROM thread_labels WHERE box IS NULL AND " +
                        "id IN (SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadId + ")";
                try (Cursor c = database(context).rawQuery(sql, null)) {
                    if (c.moveToFirst()) {
                        do {
                            String labelName = c.getString(0);
                            String tagKey = c.getString(1);
                            String tagValue = c.getString(2);
                            int label_id = c.getInt(3);

                            Tag userTag = new Tag(labelName, tagKey, tagValue, threadId, label_id, number);
                            lessTags.add(userTag);
                        } while (c.moveToNext());
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return lessTags;
        }
    }

    // Returns the labels that are applied to the thread with the passed thread id
    public List<Long> getLabelIdsFromThread(long threadId) {
        List<Long> labelIds = new ArrayList<>();
        // A thread id of -1 gives an empty list without any query.
        if (threadId != -1) {
            try {
                String sql = "SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadId;

                try (Cursor labelIdCursor = database(context).rawQuery(sql, null)) {
                    if (labelIdCursor.moveToFirst()) {
                        do {
                            labelIds.add((long) labelIdCursor.getInt(0));
                        } while (labelIdCursor.moveToNext());
                        labelIdCursor.close();
                    }
                }
            } catch (SQLiteException e1) {
                // On a SQLiteException the connection is reset and the query tried once more.
                // Errors in that retry are printed, and whatever ids were read before them are
                // returned.
                FirebaseCrashlytics.getInstance().recordException(e1);
                ensureActionable(context);
                try {
                    String sql = "SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadId;

                    try (Cursor labelIdCursor = database(context).rawQuery(sql, null)) {
                        if (labelIdCursor.moveToFirst()) {
                            do {
                                labelIds.add((long) labelIdCursor.getInt(0));
                            } while (labelIdCursor.moveToNext());
                            labelIdCursor.close();
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return labelIds;
    }

    /**
     * Finds one non-box label on the number's thread, matched by tag_key when valueIsKey is true
     * or by name otherwise, and returns it as a Tag carrying the link's date_event in epoch
     * milliseconds (0 when unset or unparsable). Returns null when there is no thread, no such
     * label, or an error.
     */
    public Tag getTimestampTagsEvent(String number, String key, boolean valueIsKey) {
        long threadId;
        if (number.equalsIgnoreCase(TagDataHandler.userPhone))
            threadId = -10L;
        else
            threadId = Utils.getThreadId(context, number);

        if (threadId != -1) {
            try {
                String sql = "SELECT name, tag_key, tag_val, id FROM thread_labels" +
                        " WHERE " + (valueIsKey ? "tag_key NOT NULL AND tag_key = ? " : "name NOT NULL AND name = ? ") + " AND box IS NULL AND " +
                        "id IN (SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadId + ") LIMIT 1";
                String[] args = {String.valueOf(key)};
                try (Cursor c = database(context).rawQuery(sql, args, null)) {
                    if (c.moveToFirst()) {
                        String name = c.getString(0);
                        String tagInQuestionKey = c.getString(1);
                        String tagInQuestionValue = c.getString(2);
                        long labelId = c.getLong(3);

                        Tag tag = new Tag(name, tagInQuestionKey, tagInQuestionValue, threadId, (int) labelId, number);

                        // With duplicate links, the one created last supplies the event date.
                        String labelQuery = "SELECT label_id, date_event, date_created, date_edited FROM labels_to_threads" +
                                " WHERE thread_id = " + threadId +
                                " AND label_id = " + labelId +
                                " ORDER BY date_created DESC LIMIT 1";
                        try (Cursor labelThreadCursor = database(context).rawQuery(labelQuery, null, null)) {
                            if (labelThreadCursor.moveToFirst()) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    String stringEventDate = labelThreadCursor.getString(1);
                                    if (stringEventDate == null) {
                                        tag.setTimestampEvent(0L);
                                    } else {
                                        Date eventDate = dateFormat.parse(stringEventDate);
                                        tag.setTimestampEvent(eventDate.getTime());
                                    }
                                } catch (ParseException pe) {
                                    pe.printStackTrace();
                                    tag.setTimestampEvent(0L);
                                }
                                return tag;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Returns the visible labels
    public Label[] getLabelIDs() {
        return getLabelIDs(true);
    }

    // Returns the labels, optionally only the visible ones
    public Label[] getLabelIDs(boolean visible) {
        return getLabelIDs(visible, false, false);
    }

    // Returns the labels, optionally only the visible ones, and optionally without boxes
    public Label[] getLabelIDs(boolean visible, boolean noBoxes) {
        return getLabelIDs(visible, noBoxes, false);
    }

    // Returns labels, optionally restricted to visible ones, without boxes, and without tags
    public Label[] getLabelIDs(boolean visible, boolean noBoxes, boolean noTags) {
        // Clauses are joined with AND as they are enabled, and the tag clause always closes the
        // WHERE, so it is never left empty. Example: visible true, noBoxes false and noTags true
        // give WHERE visible = 1 AND tag_val IS NULL.
        String labelQuery = "SELECT  id, name, position, visible, box, tag_key  FROM thread_labels WHERE ";
        boolean whereClauses = false;
        if (visible) {
            labelQuery += " visible = 1 ";
            whereClauses = true;
        }

        if (noBoxes) {
            if (whereClauses) {
                labelQuery += " AND ";
            }
            labelQuery += " box IS NULL ";
            whereClauses = true;
        }

        if (whereClauses) {
            labelQuery += " AND ";
        }
        if (noTags) {
            labelQuery += " tag_val IS NULL ";
        } else {
            // Tags are listed only if at least one link puts them on a thread other than the
            // owner's -10; plain labels and boxes have no tag_val and always pass.
            labelQuery += " (tag_val IS NULL OR id IN (SELECT label_id FROM labels_to_threads WHERE thread_id != -10)) ";
        }
        // Box 3 rows sort after all others, and the rest follow by position.
        labelQuery += " ORDER BY CASE WHEN box = 3 THEN 0 ELSE 1 END DESC, position ASC";

        try (Cursor c = database(context).rawQuery(labelQuery, null)) {
            Label[] labels;
            if (c != null && c.moveToFirst()) {
                // The array is sized from getCount and filled at each row's cursor position.
                labels = new Label[c.getCount()];
                do {
                    Label label = new Label(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3) == 1, c.isNull(4) ? -1L : c.getLong(4), !c.isNull(5));
                    labels[c.getPosition()] = label;
                } while (c.moveToNext());
            } else {
                labels = new Label[0];
            }
            return labels;
        } catch (Exception e) {
            // Any failure resets the connection and reruns the same query once; a second failure
            // reaches the caller.
            e.printStackTrace();
            ensureActionable(context);
            Label[] labels;
            try (Cursor c = database(context).rawQuery(labelQuery, null)) {
                if (c != null && c.moveToFirst()) {
                    labels = new Label[c.getCount()];
                    do {
                        Label label = new Label(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3) == 1, c.isNull(4) ? -1L : c.getLong(4), !c.isNull(5));
                        labels[c.getPosition()] = label;
                    } while (c.moveToNext());
                } else {
                    labels = new Label[0];
                }
            }
            return labels;
        }
    }

    /**
     * Same filters as getLabelIDs, with each label paired with whether it is linked to threadId.
     * There is no ORDER BY here, so rows come in SQLite's own order rather than by position.
     */
    public List<Pair<Label, Boolean>> getLabelsForThread(long threadId, boolean visible, boolean noBoxes, boolean noTags) {
        // Correlated subquery counting this label's links to the thread; it becomes column 6, and
        // any count of one or more means linked.
        String linkCountColumn = ", (" +
                "SELECT COUNT(label_id) FROM labels_to_threads " +
                "WHERE thread_id = " + threadId + " " +
                "AND label_id = thread_labels.id " +
                "LIMIT 1" +
                ")";

        String tagFilter;
        if (noTags) {
            tagFilter = " AND tag_val IS NULL";
        } else {
            tagFilter = " AND (tag_val IS NULL OR id IN (SELECT label_id FROM labels_to_threads WHERE thread_id != -10))";
        }

        // substring(4) drops the leading " AND" from tagFilter, e.g. " AND tag_val IS NULL" becomes
        // " tag_val IS NULL".
        String labelQuery = !visible ? "SELECT  id, name, position, visible, box, tag_key " +
                linkCountColumn +
                " FROM thread_labels" +
                (noBoxes ? (" WHERE box IS NULL" + tagFilter) : (" WHERE " + tagFilter.substring(4))) :
                "SELECT  id, name, position, visible, box, tag_key " +
                        linkCountColumn +
                        " FROM thread_labels" +
                        " WHERE visible = 1" +
                        (noBoxes ? (" AND box IS NULL" + tagFilter) : tagFilter);

        try (Cursor c = database(context).rawQuery(labelQuery, null)) {
            List<Pair<Label, Boolean>> labels;

            if (c != null && c.moveToFirst()) {
                labels = new ArrayList<>();
                do {
                    long id = c.getLong(0);
                    String name = c.getString(1);
                    int position = c.getInt(2);
                    boolean labelIsVisible = c.getInt(3) == 1;
                    long box = c.isNull(4) ? -1L : c.getLong(4);
                    boolean isTag = !c.isNull(5);

                    Label l = new Label(id, name, position, labelIsVisible, box, isTag);
                    boolean on = c.getInt(6) >= 1;
                    labels.add(new Pair<>(l, on));
                } while (c.moveToNext());
            } else {
                labels = new ArrayList<>();
            }
            return labels;
        }
    }

    /**
     * Finds a plain label (no tag key or value) by name. If one is found, its name is rewritten
     * as-is and its id returned, with visibility kept. Otherwise a new label goes after the
     * highest position, using the caller's id when it is not -1; CONFLICT_IGNORE makes
     * insertWithOnConflict return -1 if that id is taken. New labels are visible through the
     * column default.
     */
    public long addLabel(Label label) {
        String labelQuery = "SELECT * FROM thread_labels WHERE tag_key IS NULL AND tag_val IS NULL AND name = ?";
        String[] whereClauses = {label.getName()};
        try (Cursor c = database(context).rawQuery(labelQuery, whereClauses)) {
            long labelId = -1;
            if (c != null && c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("name", label.getName());

                cv.put("visible", c.getInt(c.getColumnIndex("visible")) == 1);

                labelId = c.getInt(c.getColumnIndex("id"));

                String where = "id = ?";
                String[] whereArgs = {String.valueOf(labelId)};
                database(context).update("thread_labels", cv, where, whereArgs);
                c.close();
            } else {
                ContentValues cv = new ContentValues();

                Cursor maxCursor = database(context).rawQuery("SELECT MAX(position) FROM thread_labels", null);

                if (maxCursor != null && maxCursor.moveToFirst()) {
                    cv.put("position", maxCursor.getLong(0) + 1);
                }
                if (maxCursor != null)
                    maxCursor.close();

                if (label.getLabelId() != -1)
                    cv.put("id", label.getLabelId());

                cv.put("name", label.getName());
                labelId = database(context).insertWithOnConflict("thread_labels", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }

            return labelId;
        }
    }

    /**
     * Deletes the label and all of its links to threads.
     */
    public void removeLabel(Label label) {
        database(context).delete("thread_labels", "id = " + label.getLabelId(), null);
        database(context).delete("labels_to_threads", "label_id = " + label.getLabelId(), null);
    }

    public void labelThread(long threadId, Label label) {
        labelThread(threadId, label.getLabelId());
    }

    /**
     * Keeps at most one link per pair: an existing link only gets date_edited set to now;
     * otherwise a link is inserted with date_created set to now, both in local time.
     */
    public void labelThread(long threadId, long labelId) {

        String[] whereClauses = {String.valueOf(labelId), String.valueOf(threadId)};

        try (Cursor c = database(context).rawQuery("SELECT * FROM labels_to_threads WHERE label_id = ? AND thread_id = ?", whereClauses)) {
            if (c != null && c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date now = new Date(System.currentTimeMillis());
                String formattedDate = dateFormat.format(now);
                cv.put("date_edited", formattedDate);
                database(context).update("labels_to_threads", cv, "label_id = ? AND thread_id = ?", whereClauses);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("label_id", labelId);
                cv.put("thread_id", threadId);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date now = new Date(System.currentTimeMillis());
                String formattedDate = dateFormat.format(now);
                cv.put("date_created", formattedDate);
                database(context).insert("labels_to_threads", null, cv);
            }
        }
    }

    /**
     * Updates an existing link only: date_edited becomes now and date_event the given epoch
     * milliseconds, both formatted in local time. A missing link is not created.
     */
    public void timeStampLabelThread(long threadId, long labelId, long timestamp) {
        ContentValues cv = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date(System.currentTimeMillis());
        String formattedDate = dateFormat.format(now);
        cv.put("date_edited", formattedDate);
        Date event = new Date(timestamp);
        formattedDate = dateFormat.format(event);
        cv.put("date_event", formattedDate);
        database(context).update("labels_to_threads", cv, "label_id = " + labelId + " AND thread_id = " + threadId, null);
    }

    /**
     * Moves one label to position, pushing every other label at or after it up by one, inside a
     * transaction so the shift and the move land together. Example: A 0, B 1, C 2 with C moved to
     * 1 gives A 0, C 1, B 2; moving A to 2 instead gives B 1, A 2, C 3, leaving 0 empty.
     */
    public void moveLabel(int position, long labelId) {
        database(context).beginTransactionNonExclusive();
        try {
            ContentValues cv = new ContentValues();
            cv.put("position", position);

            database(context).execSQL("UPDATE thread_labels SET position = position + 1 WHERE position >= " + position + " AND id != " + labelId);
            database(context).update("thread_labels", cv, "id = " + labelId, null);

            database(context).setTransactionSuccessful();
        } finally {
            database(context).endTransaction();
        }
    }

    /**
     * Returns matching thread ids joined by ", ", "" when none match, and null when no filter
     * applies or the database cannot be opened. The label filter is on only when labels[0] is not
     * -1, and later -1 entries are skipped. Example: labels {5, -1, 7} with box 2 selects links to
     * label 5 or 7 whose thread is in box 2, giving for instance "12, 15".
     */
    public String getFilteredThreadList(Long[] labels, long box) {
        String threadList = null;
        boolean filterByLabel = true;
        if ((labels == null) || (labels.length == 0) || (labels[0] == -1)) {
            filterByLabel = false;
        }

        if (filterByLabel || (box != -1)) {
            try {
                Cursor c;
                if (filterByLabel) {
                    StringBuilder labelsString = new StringBuilder();
                    //Generate labels portion
                    for (long l : labels) {
                        if (l != -1) {
                            labelsString.append(l).append(", ");
                        }
                    }
                    // Drops the trailing ", "; labels[0] is not -1 here, so at least one id was
                    // appended.
                    labelsString = new StringBuilder(labelsString.substring(0, labelsString.length() - 2));

                    if (box != -1) {
                        String sub_query_box = "SELECT id FROM user_threads WHERE box = " + box;

                        String sql = "SELECT thread_id FROM labels_to_threads" +
                                " WHERE label_id IN (" + labelsString + ") AND thread_id IN (" + sub_query_box + ")";
                        c = database(context).rawQuery(sql, null);
                    } else {
                        String sql = "SELECT thread_id FROM labels_to_threads" +
                                " WHERE label_id IN (" + labelsString + ")";
                        c = database(context).rawQuery(sql, null);
                    }
                } else {
                    String sql = "SELECT id FROM user_threads WHERE box = " + box;

                    c = database(context).rawQuery(sql, null);
                }

                if (c == null) {
                    return null;
                }
                StringBuilder threads = new StringBuilder();
                if (c.moveToFirst()) {
                    do {
                        // A thread that carries several of the labels appears once per link.
                        threads.append(c.getString(0)).append(", ");
                    } while (c.moveToNext());

                    c.close();
                    threadList = threads.substring(0, threads.length() - 2);
                } else {
                    c.close();
                    threadList = "";
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                threadList = null;
            }
        }
        return threadList;
    }

    /**
     * Array form of getFilteredThreadList with the same filters; null when no filter applies, and
     * open failures are not caught here.
     */
    public Long[] getFilteredThreadArray(Long[] labels, long box) {
        Long[] threadList = null;
        boolean filterByLabel = true;
        if ((labels == null) || (labels.length == 0) || (labels[0] == -1)) {
            filterByLabel = false;
        }

        if (filterByLabel || (box != -1)) {
            Cursor c;
            if (filterByLabel) {
                StringBuilder labelsString = new StringBuilder();
                //Generate labels portion
                for (long l : labels) {
                    if (l != -1) {
                        labelsString.append(l).append(", ");
                    }
                }
                labelsString = new StringBuilder(labelsString.substring(0, labelsString.length() - 2));

                if (box != -1) {
                    String sub_query_box = "SELECT id FROM user_threads WHERE box = " + box;

                    String sql = "SELECT thread_id FROM labels_to_threads" +
                            " WHERE label_id IN (" + labelsString + ") AND thread_id IN (" + sub_query_box + ")";
                    c = database(context).rawQuery(sql, null);
                } else {
                    String sql = "SELECT thread_id FROM labels_to_threads" +
                            " WHERE label_id IN (" + labelsString + ")";
                    c = database(context).rawQuery(sql, null);
                }
            } else {
                String sql = "SELECT id FROM user_threads WHERE box = " + box;

                c = database(context).rawQuery(sql, null);
            }

            if (c == null) {
                return null;
            }

            threadList = new Long[c.getCount()];
            if (c.moveToFirst()) {
                do {
                    threadList[c.getPosition()] = c.getLong(0);
                } while (c.moveToNext());
            }
            c.close();
        }
        return threadList;
    }

    /**
     * Re-reads one thread from the provider and rewrites its user_threads row.
     */
    public void establishThread(long threadId) {
        establishThreads("_id = " + threadId, false);
    }

    /**
     * Re-reads every thread that has messages from the provider.
     */
    public void establishThreads() {
        establishThreads(null, true);
    }

    /**
     * Queries the system mms-sms conversations list for ids and recipient ids, works out a box per
     * thread, then writes user_threads in one transaction. In rewrite mode each row is replaced
     * with the new box while its name and pic_uri are kept; otherwise only missing threads are
     * added. A SecurityException, such as a missing permission, stops before any write.
     */
    private void establishThreads(String selection, boolean onetime) {
        if (onetime) {
            updatingExistingThreads = true;
        }
        if (selection != null) {
            updatingExistingThreads = true;
        }

        // Without an explicit selection, only threads with messages are read.
        selection = selection == null ? "message_count != 0" : selection;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessagingApp.getApplication().getApplicationContext());
        ArrayList<ThreadDetails> threadList = new ArrayList<>();
        try {
            Uri thread_uri = Uri.parse("content://mms-sms/conversations?simple=true");
            // The projection is a single string, passed to the provider as the column list.
            try (Cursor c = context.getContentResolver().query(thread_uri, new String[]{"_id,recipient_ids"}, selection, null, null)) {
                if (c != null && c.moveToFirst()) {
                    // The result of this first lookup is not used
                    ContactList.getByIds(c.getString(1), true);
                    do {
                        boolean group;
                        boolean unknown;

                        ArrayList<Contact> participants = ContactList.getByIds(c.getString(1), true);
                        // recipient_ids is space-separated, so a space means more than one
                        // recipient, e.g. "12 34" is a group.
                        group = c.getString(1).split(" ", 2).length > 1;

                        if (participants.size() == 1) {
                            // A single participant that is not in the contacts database marks the
                            // thread unknown; threads whose participant count is not one are not
                            // unknown.
                            unknown = !participants.get(0).existsInDatabase();
                            // Threads whose single number has this prefix are also registered
                            // through PollFollowConversationHelper.setFollowConversation.
                            if (participants.get(0).getNumber().startsWith("+859")) {
                                PollFollowConversationHelper.setFollowConversation(prefs, c.getLong(0));
                            }
                        } else
                            unknown = false;
                        threadList.add(new ThreadDetails(c.getLong(0), group, unknown));
                    } while (c.moveToNext());
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        database(context).beginTransactionNonExclusive();
        try {
            if (updatingExistingThreads) {
                for (ThreadDetails thread : threadList) {
                    // The COALESCE subqueries read the old name and pic_uri before INSERT OR
                    // REPLACE deletes the row, so only box changes. Example: thread 40 with one
                    // unknown participant becomes (40, 2, old name or '', old pic_uri or null).
                    String selectionString = "INSERT OR REPLACE INTO user_threads (id, box, name, pic_uri) " +
                            "VALUES(" + thread.threadId + ", " + (thread.isGroup ? 1 : (thread.isUnknown ? 2 : 0)) + ", COALESCE((SELECT name FROM user_threads WHERE id = " + thread.threadId + "), ''), COALESCE((SELECT pic_uri FROM user_threads WHERE id = " + thread.threadId + "), null))";
                    database(context).execSQL(selectionString);
                }
                // Cleared here, so a later call that does not set the flag again only adds missing
                // threads.
                updatingExistingThreads = false;
            } else {
                for (ThreadDetails thread : threadList) {
                    // INSERT OR IGNORE leaves existing rows, including a box changed by
                    // setThreadBox, untouched.
                    String selectionString = "INSERT OR IGNORE INTO user_threads (id, box) VALUES(" + thread.threadId + ", " + (thread.isGroup ? 1 : (thread.isUnknown ? 2 : 0)) + ")";
                    database(context).execSQL(selectionString);
                }
            }
            database(context).setTransactionSuccessful();
        } catch (SQLiteException e) {
            // A failure rolls back every row of this pass, since the transaction was not marked
            // successful; it is reported, not thrown.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            database(context).endTransaction();
        }
    }

    /**
     * Changes visibility only for an existing label; unknown ids are ignored.
     */
    public void setLabelVisibility(long labelId, boolean visible) {
        ContentValues cv = new ContentValues();
        cv.put("id", labelId);
        cv.put("visible", visible);

        String[] selectionArgs = {String.valueOf(labelId)};
        try (Cursor c = database(context).rawQuery("SELECT id FROM thread_labels WHERE id = ?", selectionArgs)) {
            if (c.moveToFirst()) {
                c.close();
                database(context).update("thread_labels", cv, "id = " + labelId, null);
            } else {
                c.close();
            }
        }
    }

    /**
     * Removes one thread's link to the label; the label itself stays.
     */
    public void removeLabel(long threadId, Label label) {
        database(context).delete("labels_to_threads", "label_id = " + label.getLabelId() + " AND thread_id = " + threadId, null);
    }

    public void removeLabel(long threadId, long label) {
        database(context).delete("labels_to_threads", "label_id = " + label + " AND thread_id = " + threadId, null);
    }

    /**
     * true when a link exists between the label and the thread.
     */
    public boolean labelThreadStatus(long threadId, long labelId) {
        String sql = "SELECT label_id FROM labels_to_threads WHERE label_id = " + labelId + " AND thread_id = " + threadId;
        Cursor c = database(context).rawQuery(sql, null);
        boolean isLabeled = false;
        if (c != null) {
            isLabeled = c.moveToFirst();
            c.close();
        }
        return isLabeled;
    }

    /**
     * Renames an existing label; unknown ids are ignored.
     */
    public void renameLabel(Label label, String title) {
        ContentValues cv = new ContentValues();
        cv.put("name", title);

        String[] selectionArgs = {String.valueOf(label.getLabelId())};
        try (Cursor c = database(context).rawQuery("SELECT id FROM thread_labels WHERE id = ?", selectionArgs)) {
            if (c.moveToFirst()) {
                c.close();
                database(context).update("thread_labels", cv, "id = " + label.getLabelId(), null);
            } else {
                c.close();
            }
        }
    }

    public void hideLabel(Label label) {
        hideLabel(label.getLabelId());
    }

    /**
     * Sets visible to 0 for an existing label; unknown ids, including -1, are ignored.
     */
    public void hideLabel(long labelId) {
        ContentValues cv = new ContentValues();
        cv.put("visible", 0);

        String[] selectionArgs = {String.valueOf(labelId)};
        try (Cursor c = database(context).rawQuery("SELECT id FROM thread_labels WHERE id = ?", selectionArgs)) {
            if (c.moveToFirst()) {
                c.close();
                database(context).update("thread_labels", cv, "id = " + labelId, null);
            } else {
                c.close();
            }
        }
    }

    /**
     * Returns the stored pic_uri, or "" when the row is missing or pic_uri is NULL.
     */
    public String getImageFromThreadId(long id) {
        String picUri = "";
        Cursor c = database(context).rawQuery("SELECT pic_uri FROM user_threads WHERE id = " + id + " AND " +
                "pic_uri IS NOT NULL LIMIT 1", null);
        if (c != null && c.moveToFirst()) {
            picUri = c.getString(0);
        }
        if (c != null)
            c.close();
        return picUri;
    }

    /**
     * Makes sure a user_threads row exists by reading the thread from the provider, then stores
     * pic_uri on it. If the provider has no such thread, no row is created and the update changes
     * nothing.
     */
    public void setGroupImage(long threadId, String pic_uri) {
        ContentValues cv = new ContentValues();
        cv.put("id", threadId);
        cv.put("pic_uri", pic_uri);

        boolean e;

        try (Cursor test = database(context).rawQuery("SELECT id FROM user_threads WHERE id = " + threadId, null)) {
            e = test.moveToFirst();
        }
        if (!e) {
            establishThread(threadId);
        }

        database(context).update("user_threads", cv, "id = " + threadId, null);
    }

    /**
     * Age pairs go to contact_age; a non-numeric age ends the whole loop, so pairs after it are
     * not applied. Other pairs are attached as tags to the number's thread, and a pair with no
     * matching tag label is skipped by addToTag.
     */
    public void giveContactTags(String num, List<Pair<String, String>> tags) {
        for (Pair<String, String> p : tags) {
            if (p.first.equalsIgnoreCase("age")) {
                try {
                    setAge(num, Integer.valueOf(p.second));
                } catch (NumberFormatException e) {
                    return;
                }
            } else {
                addToTag(Utils.getThreadId(context, num), p);
            }
        }
    }

    /**
     * Same as giveContactTags for the device owner: age is stored under userPhone and tags go on
     * thread -10.
     */
    public void giveUserTags(List<Pair<String, String>> tags) {
        for (Pair<String, String> p : tags) {
            if (p.first.equalsIgnoreCase("age")) {
                try {
                    setAge(TagDataHandler.userPhone, Integer.valueOf(p.second));
                } catch (NumberFormatException e) {
                    return;
                }
            } else {
                long id = -10L;
                addToTag(id, p);
            }
        }
    }

    /**
     * Creates or finds a plain label per name, hides it and links it to the owner's thread -10;
     * returns the list size, whatever each step did.
     */
    public int giveUserCustomTags(List<String> tags) {
        int count = 0;
        for (String name : tags) {
            long labelId = addLabel(new Label(name));
            hideLabel(labelId);
            labelThread(-10L, labelId);
            count++;
        }
        return count;
    }

    /**
     * Per-contact version of giveUserCustomTags, linking each label to the number's thread.
     */
    public int giveContactCustomTags(String num, List<String> tags) {
        long threadId = Utils.getThreadId(context, num);
        int count = 0;
        for (String name : tags) {
            long labelId = addLabel(new Label(name));
            hideLabel(labelId);
            labelThread(threadId, labelId);
            count++;
        }
        return count;
    }

    // Returns the tag key and tag value of a label, or null if the label is not a tag
    public Pair<String, String> getTagForLabelId(long labelId) {
        SQLiteDatabase db = database(context);
        // Only tag rows qualify, so a plain label or a box gives null.
        String fetchQuery = "SELECT tag_key, tag_val FROM thread_labels WHERE id = " + labelId + " AND tag_key IS NOT NULL LIMIT 1";
        Cursor fetchCursor = db.rawQuery(fetchQuery, null);
        Pair<String, String> tag = null;
        if (fetchCursor != null) {
            if (fetchCursor.moveToFirst()) {
                tag = new Pair<>(fetchCursor.getString(0), fetchCursor.getString(1));
                fetchCursor.close();
            }
        }
        return tag;
    }

    // Finds the label of the tag and applies it to the thread
    public void addToTag(long threadId, Pair<String, String> tag) {
        Label l = getTagForKeyValue(tag);
        if (l != null) {
            labelThread(threadId, l);
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                // When the database is marked synced, the thread's full label id list is pushed to
                // DataSource joined by commas, e.g. 3 and 8 give "3,8", or null when the thread
                // has none.
                List<Long> labelIds = getLabelIdsFromThread(threadId);
                String labels = null;
                if (!labelIds.isEmpty()) {
                    labels = TextUtils.join(",", labelIds);
                }
                DataSource.INSTANCE.updateConversationLabels(MessagingApp.getApplication().getApplicationContext(), threadId, labels);
            }
        }
    }

    /**
     * Exact key and value match; null when no such tag label exists, in which case addToTag does
     * nothing.
     */
    private Label getTagForKeyValue(Pair<String, String> tag) {
        SQLiteDatabase db = database(context);
        String fetchQuery = "SELECT  id, name, position, visible, box, tag_key  FROM thread_labels" +
                " WHERE tag_key = ?" +
                " AND tag_val = ? LIMIT 1";
        String[] fetchArgs = {String.valueOf(tag.first), String.valueOf(tag.second)};
        Cursor fetchCursor = db.rawQuery(fetchQuery, fetchArgs, null);
        Label label = null;
        if (fetchCursor != null) {
            if (fetchCursor.moveToFirst()) {
                label = new Label(fetchCursor.getLong(0), fetchCursor.getString(1), fetchCursor.getInt(2), fetchCursor.getInt(3) == 1,
                        fetchCursor.isNull(4) ? -1L : fetchCursor.getLong(4), !fetchCursor.isNull(5));
                fetchCursor.close();
            }
        }
        return label;
    }

    // Finds the tags with the given key on the thread of the number (for example 'age' or 'relation_status'),
    // removes them, then adds the new tag in their place. The value 'redact' only deletes
    public void applyTag(String key, String val, String number) {
        long threadId;
        if (number.equals(TagDataHandler.userPhone)) {
            threadId = -10L;
        } else {
            threadId = Utils.getThreadId(context, number);
        }
        if (threadId != -1) {
            // Labels with the same key and the same value stay linked, and the later addToTag then
            // only refreshes date_edited. Example: applying relation_status with value X removes
            // links to other relation_status values, keeps X, and links X if it was missing.
            String notValQuery = " AND tag_val != ? ";
            String[] queryArgs = {String.valueOf(key), val};
            if (val.equalsIgnoreCase("redact")) {
                notValQuery = "";
                queryArgs = new String[]{String.valueOf(key)};
            }

            // The correlated IN subquery keeps only labels linked to this thread.
            Cursor ageLabelCursor = database(context).rawQuery("SELECT id FROM thread_labels WHERE tag_key = ? " + notValQuery + " AND "
                    + threadId + " IN (SELECT thread_id FROM labels_to_threads WHERE label_id = thread_labels.id)", queryArgs);
            if (ageLabelCursor != null && ageLabelCursor.moveToFirst()) {
                do {
                    removeLabel(threadId, ageLabelCursor.getLong(0));
                } while (ageLabelCursor.moveToNext());
            }
            if (ageLabelCursor != null)
                ageLabelCursor.close();

            if (!val.equalsIgnoreCase("redact")) {
                addToTag(threadId, new Pair<>(key, val));
            }
        }
    }

    // This should only be used for tags which only have a single application on a thread.
    // ex: age, gender, relationship status
    // this returns the value for the associated key. If a conversation has a tag age 12 and another with age 13
    // you will only get the first one by calling with key age
    public String getValueForKey(String key, String number) {
        long threadId;
        if (number.equals(TagDataHandler.userPhone))
            threadId = -10L;
        else
            threadId = Utils.getThreadId(context, number);
        // Returns "" when there is no thread or no tag with this key on it.
        if (threadId != -1) {
            String[] keyArgs = {String.valueOf(key)};
            Cursor c = database(context).rawQuery(
                    "SELECT tag_val FROM thread_labels WHERE tag_key IS NOT NULL AND tag_key = ? AND "
                            + threadId + " IN (SELECT thread_id FROM labels_to_threads WHERE thread_id = " + threadId + " AND label_id = thread_labels.id LIMIT 1)", keyArgs, null);
            if (c.moveToFirst()) {
                String value = c.getString(0);
                c.close();
                return value;
            } else {
                c.close();
            }
        }
        return "";
    }

    /**
     * Returns the stored age of a contact as an int, or -1 if none is stored
     * Null parameter is safe
     */
    public int getAge(String num) {
        int age = -1;
        if (num == null || num.isEmpty()) {
            return age;
        }
        // Normalized through Utils.getFormattedPhoneNumber so the lookup uses the same form setAge
        // stores; the owner's age is stored under "-10".
        num = Utils.getFormattedPhoneNumber(num, context);
        if (num.equals(TagDataHandler.userPhone))
            num = String.valueOf(-10L);
        String ageQuery = "SELECT age FROM contact_age WHERE contact_number = ?";
        String[] ageArgs = {num};
        try (Cursor c = database(context).rawQuery(ageQuery, ageArgs)) {
            if (c.moveToFirst()) {
                age = c.getInt(0);
            }
        }
        return age;
    }

    /**
     * Stores the age of a contact
     * Values other than -1 that are less than 13 or greater than 80 are ignored
     * Null parameter is safe
     */
    public void setAge(String num, int age) {
        // Range check example: 12 and 81 are ignored, while 13, 80 and -1 are stored; a stored -1
        // reads back the same as no age.
        if (num == null || num.isEmpty() || !(age == -1 || (age >= 13 && age <= 80))) {
            return;
        }
        String number;
        if (!num.equals(TagDataHandler.userPhone)) {
            number = Utils.getFormattedPhoneNumber(num, context);
        } else {
            number = String.valueOf(-10L);
        }
        ContentValues cv = new ContentValues();
        cv.put("contact_number", number);
        cv.put("age", age);

        String checkAgeQuery = "SELECT contact_number FROM contact_age WHERE contact_number = ?";
        String[] numberArgs = {String.valueOf(number)};
        // Upsert by number, since contact_age has no unique key to rely on.
        try (Cursor c = database(context).rawQuery(checkAgeQuery, numberArgs)) {
            if (c.moveToFirst()) {
                c.close();
                database(context).update("contact_age", cv, "contact_number = ?", numberArgs);
            } else {
                c.close();
                database(context).insert("contact_age", null, cv);
            }
        }
    }
}
