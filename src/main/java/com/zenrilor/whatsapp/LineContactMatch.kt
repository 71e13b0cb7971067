/*
 * A Room table row keyed by lineUri, holding a phone number and nickname, so there is one row per
 * lineUri.
 */
package com.zenrilor.whatsapp

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class LineContactMatch(@PrimaryKey val lineUri: String,
                            @ColumnInfo() val phoneNumber: String,
                            @ColumnInfo() val lineNickname: String)
