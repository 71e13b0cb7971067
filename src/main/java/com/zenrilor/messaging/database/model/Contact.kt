/*
 * Defines the SQLite schema for a contact table and maps query rows onto a mutable contact object.
 * getCreateStatement supplies the table definition. fillFromCursor copies whichever of those
 * columns a cursor holds into the matching properties and leaves the rest at their defaults.
 */
package com.zenrilor.messaging.database.model

import android.database.Cursor

open class Contact : DatabaseTable {
    override fun getCreateStatement(): String {
        // Because of "if not exists", rerunning this leaves an existing table untouched;
        // mei_user_id defaults to -1, matching meiUserId below.
        return "create table if not exists contact (_id integer primary key, phone_number varchar(255) not null, id_matcher text not null, name varchar(255) not null, type integer, color integer not null, mei_user_id integer default -1, mei_user_status integer not null default 0, mei_user_login_status integer not null default 0, mei_user_public_key text default '', mei_user_rcs_enabled integer not null default 0, mei_user_updated_at datetime);"
    }

    override fun getIndexStatements(): Array<String> {
        // An empty array means no index statements are added for this table.
        return arrayOf()
    }

    var id: Long = 0
    var idMatcher: String? = null
    var phoneNumber: String? = null
    var name: String? = null
    var type: Int? = 4
    var color: Int? = null
    var meiUserId: Long = -1
    var meiUserOnlineStatus: Boolean = false
    var meiUserLoginStatus: Boolean = false
    var meiUserPublicKey: String? = null
    var meiUserRcsStatus: Boolean = false
    var meiUpdatedAt: Long = 0
    /**
     * Columns are matched by name, not position, so partial projections work and unknown columns
     * are skipped.
     */
    fun fillFromCursor(cursor: Cursor) {
        for (i in 0 until cursor.columnCount) {
            when (cursor.getColumnName(i)) {
                "_id" -> id = cursor.getLong(i)
                "phone_number" -> phoneNumber = cursor.getString(i)
                "id_matcher" -> idMatcher = cursor.getString(i)
                "name" -> name = cursor.getString(i)
                "type" -> type = cursor.getInt(i)
                "color" -> color = cursor.getInt(i)
                "mei_user_id" -> meiUserId = cursor.getLong(i)
                "mei_user_status" -> meiUserOnlineStatus = cursor.getInt(i) == 1
                "mei_user_login_status" -> meiUserLoginStatus = cursor.getInt(i) == 1
                "mei_user_public_key" -> meiUserPublicKey =
                    cursor.getString(i)
                "mei_user_rcs_enabled" -> meiUserRcsStatus = cursor.getInt(i) == 1
                "mei_user_updated_at" -> meiUpdatedAt = cursor.getLong(i)
            }
        }
    }
}
