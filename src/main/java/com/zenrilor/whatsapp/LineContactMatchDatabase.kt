/*
 * Lazily builds a single process-wide Room database over the LineContactMatch table and exposes
 * its DAO.
 */
package com.zenrilor.whatsapp

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(LineContactMatch::class), version = 1)
abstract class LineContactMatchDatabase : RoomDatabase() {
    abstract fun lineContactMatchDao(): LineContactMatchDao
    companion object {
        @Volatile
        private var INSTANCE: LineContactMatchDatabase? = null
        fun getDatabase(context: Context): LineContactMatchDatabase {
            // The unlocked check skips locking once the database is built. The elvis inside the
            // lock stops a second waiting thread from building another instance.
            if (INSTANCE == null) {
                synchronized(LineContactMatchDatabase::class) {
                    // The application context keeps the singleton from holding on to a
                    // shorter-lived context.
                    INSTANCE = INSTANCE ?: Room.databaseBuilder(
                            context.applicationContext,
                            LineContactMatchDatabase::class.java,
                            "LineContactMatch.db"
                    ).build()
                }
            }
            return INSTANCE!!
        }
    }
}
