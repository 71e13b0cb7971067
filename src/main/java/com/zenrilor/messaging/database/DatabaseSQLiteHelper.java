package com.zenrilor.messaging.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrilor.messaging.database.model.Contact;
import com.zenrilor.messaging.database.model.Conversation;
import com.zenrilor.messaging.database.model.DatabaseTable;
import com.zenrilor.messaging.database.model.Message;

/**
 * Open helper of the local messaging database that DataSource reads and writes: the contact,
 * conversation and message tables, each defined by its model class.
 */
public class DatabaseSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "messenger.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which only adds what is missing,
     * since every statement of the tables is "if not exists".
     */
    private static final int DATABASE_VERSION = 1;

    private final DatabaseTable[] tables = {
            new Contact(),
            new Conversation(),
            new Message()
    };

    public DatabaseSQLiteHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseTable table : tables) {
            db.execSQL(table.getCreateStatement());
            for (String index : table.getIndexStatements()) {
                db.execSQL(index);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
