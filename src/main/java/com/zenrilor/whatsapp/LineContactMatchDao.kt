/*
 * Reads one column of a LineContactMatch row by lineUri and returns null when no row matches.
 * Inserts replace any existing row with the same lineUri.
 */
package com.zenrilor.whatsapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LineContactMatchDao {
    @Query("SELECT lineNickname FROM LineContactMatch WHERE lineUri = :lineUri")
    fun getLineNickname(lineUri: String): String?

    @Query("SELECT phoneNumber FROM LineContactMatch WHERE lineUri = :lineUri")
    fun getPhoneNumber(lineUri: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(lineContactMatch: LineContactMatch)
}
