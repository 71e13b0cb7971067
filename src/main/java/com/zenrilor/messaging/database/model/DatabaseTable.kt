package com.zenrilor.messaging.database.model

/**
 * A table of the local messaging database. DatabaseSQLiteHelper runs the create statement and
 * then the index statements of every table when the database is first made.
 */
interface DatabaseTable {
    fun getCreateStatement(): String

    fun getIndexStatements(): Array<String>
}
