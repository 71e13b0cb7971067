/*
 * Owns the SQLite database that holds polls, answers, moderation state, winners, follow-up
 * conversations and the poll list, and gives subclasses one shared writable connection through
 * getDB. Every table is created with IF NOT EXISTS, so onCreate can run again on an existing
 * database and only adds tables that are absent. onUpgrade first adds the columns introduced after
 * the installed version and then calls onCreate to add any whole tables still missing, while
 * onDowngrade only reruns onCreate.
 */
package com.zenrilor.messaging.crushh.dbhelpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @ClassName BasePollDBHelper
 * @Description Base poll database helper class to store the polls in the DB
 */

public class BasePollDBHelper extends SQLiteOpenHelper {
    /**
     * Holds the simple name of the runtime class, so a subclass logs under its own name rather
     * than this class's.
     */
    String TAG = getClass().getSimpleName();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the installed version as oldVersion,
     * so each new column needs both a matching oldVersion block there and the column in onCreate.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = "mei_poll.db";

    /**
     * Static, so every instance of this helper and its subclasses shares one connection; getDB
     * replaces it when it is null or has been closed.
     */
    private static SQLiteDatabase mDB;

    /**
     * Package-private, so instances come only from subclasses or classes in this package.
     */
    BasePollDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each table's text primary key uses ON CONFLICT REPLACE, so a plain insert with an id that
     * already exists deletes the old row and stores the new one instead of failing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //SQL for creating poll table
        String CREATE_POLL_TABLE = "CREATE TABLE IF NOT EXISTS polls_table (id TEXT PRIMARY KEY ON CONFLICT REPLACE" +
                ", questions TEXT" +
                ", poll_in_house_type TEXT " +
                ",credits_per_response TEXT DEFAULT 10 " +
                ",is_connect_mei_poll INTEGER DEFAULT 0 " +
                ",poll_title TEXT " +
                ",is_in_house_questionnaire INTEGER DEFAULT 0 )";

        // A fresh install runs only this method and never onUpgrade, so a column must appear in
        // these statements as well as in its ALTER, or new installs would lack it.
        sqLiteDatabase.execSQL(CREATE_POLL_TABLE);

        String CREATE_POLL_ANSWERS_TABLE = "CREATE TABLE IF NOT EXISTS polls_answers_table (id TEXT PRIMARY KEY ON CONFLICT REPLACE" +
                ", answers TEXT " +
                ")";

        sqLiteDatabase.execSQL(CREATE_POLL_ANSWERS_TABLE);

        String CREATE_POLL_TO_MODERATE_TABLE = "CREATE TABLE IF NOT EXISTS polls_to_moderate_table (id TEXT PRIMARY KEY ON CONFLICT REPLACE" +
                ", poll_moderate_url TEXT " +
                ",poll_moderate_expire DATETIME " +
                ")";

        sqLiteDatabase.execSQL(CREATE_POLL_TO_MODERATE_TABLE);

        String CREATE_POLL_MODERATION_RESULTS_TABLE = "CREATE TABLE IF NOT EXISTS polls_moderation_results (id TEXT PRIMARY KEY ON CONFLICT REPLACE" +
                ", poll_title TEXT " +
                ",poll_winner_selected INTEGER DEFAULT 0 " +
                ",poll_bid_type TEXT DEFAULT 'general'" +
                ",poll_moderation_status TEXT " +
                ",poll_moderation_rejected_reason TEXT)";

        sqLiteDatabase.execSQL(CREATE_POLL_MODERATION_RESULTS_TABLE);

        String CREATE_POLL_WINNERS_TABLE = "CREATE TABLE IF NOT EXISTS poll_winners_table (id TEXT PRIMARY KEY ON CONFLICT REPLACE" +
                ", winners TEXT " +
                ")";

        sqLiteDatabase.execSQL(CREATE_POLL_WINNERS_TABLE);

        // Keyed by thread_id rather than id, so there is one row per conversation thread.
        String CREATE_FOLLOW_UP_TABLE = "CREATE TABLE IF NOT EXISTS follow_conversation_table (thread_id TEXT PRIMARY KEY ON CONFLICT REPLACE" +
                ", creator_or_recipient TEXT " +
                ",recipient_user_id TEXT " +
                ",creator_user_id TEXT " +
                ",follow_on_discussion_status TEXT " +
                ",follow_recipient_number TEXT " +
                ",follow_conversation_title TEXT " +
                ",poll_id TEXT " +
                ",recipient_nickname TEXT)";

        sqLiteDatabase.execSQL(CREATE_FOLLOW_UP_TABLE);

        String CREATE_POLL_LIST_TABLE = "CREATE TABLE IF NOT EXISTS poll_list_table (id TEXT PRIMARY KEY ON CONFLICT REPLACE" +
                ", poll_title TEXT " +
                ",poll_closed_date DATETIME " +
                ",poll_approved_date DATETIME " +
                ",poll_rejected_date DATETIME " +
                ",poll_created_time DATETIME " +
                ",poll_opened_time DATETIME " +
                ",poll_participant_type TEXT " +
                ",poll_status TEXT " +
                ",poll_campaign_type TEXT " +
                ",poll_description TEXT " +
                ",is_connect_mei_poll INTEGER DEFAULT 0 " +
                ",poll_is_sms INTEGER DEFAULT 0)";

        sqLiteDatabase.execSQL(CREATE_POLL_LIST_TABLE);
    }

    /**
     * The blocks add up: each runs when the installed version is at or below its threshold, so an
     * old database passes through every later block in order. Example: going from 9 to 15 skips
     * the <=6, <=7 and <=8 blocks and runs the <=9, <=10 and <=14 blocks, adding poll_title,
     * poll_moderation_rejected_reason, poll_campaign_type and poll_description.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion <= 6)
            sqLiteDatabase.execSQL("ALTER TABLE polls_table ADD credits_per_response  TEXT DEFAULT 10");

        if (oldVersion <= 7) {
            sqLiteDatabase.execSQL("ALTER TABLE polls_table ADD is_connect_mei_poll  INTEGER DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE polls_table ADD is_in_house_questionnaire  INTEGER DEFAULT 0");
        }

        if (oldVersion <= 8) {
            sqLiteDatabase.execSQL("ALTER TABLE polls_moderation_results ADD poll_winner_selected  INTEGER DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE polls_moderation_results ADD poll_bid_type  TEXT DEFAULT 'general'");
        }

        if (oldVersion <= 9)
            sqLiteDatabase.execSQL("ALTER TABLE polls_table ADD poll_title  TEXT ");

        if (oldVersion <= 10)
            sqLiteDatabase.execSQL("ALTER TABLE polls_moderation_results ADD poll_moderation_rejected_reason  TEXT ");

        if (oldVersion <= 14) {
            sqLiteDatabase.execSQL("ALTER TABLE poll_list_table ADD poll_campaign_type  TEXT ");
            sqLiteDatabase.execSQL("ALTER TABLE poll_list_table ADD poll_description  TEXT ");
        }

        // Runs last so that tables introduced after the old version get created, while IF NOT
        // EXISTS leaves the existing, just-altered tables untouched.
        onCreate(sqLiteDatabase);
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade; nothing is
     * dropped, and onCreate only adds tables that are absent.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onCreate(sqLiteDatabase);
    }

    /**
     * Locks both the instance and the class; the class lock matters because mDB is static, and
     * separate instances could otherwise open it at the same time. A connection that has been
     * closed is replaced by a fresh getWritableDatabase result.
     */
    protected synchronized SQLiteDatabase getDB() {
        synchronized (BasePollDBHelper.class) {
            if (mDB == null || !mDB.isOpen())
                mDB = this.getWritableDatabase();

            return mDB;
        }
    }
}
