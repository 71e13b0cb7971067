package com.zenrilor.messaging.database.model

import android.database.Cursor
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One message of the local database, kept in the message table. conversation_id is the system
 * thread id of its conversation.
 */
class Message : DatabaseTable {

    companion object {
        const val TABLE = "message"

        const val COLUMN_ID = "_id"
        const val COLUMN_CONVERSATION_ID = "conversation_id"
        const val COLUMN_TYPE = "type"
        const val COLUMN_DATA = "data"
        const val COLUMN_TIMESTAMP = "timestamp"
        const val COLUMN_MIME_TYPE = "mime_type"
        const val COLUMN_READ = "read"
        const val COLUMN_SEEN = "seen"
        const val COLUMN_FROM = "message_from"
        const val COLUMN_FROM_NUMBER = "message_from_number"
        const val COLUMN_SENT_DEVICE = "sent_device"
        const val COLUMN_SIM_PHONE_NUMBER = "sim_phone_number"
        const val COLUMN_SIM_SUBSCRIPTION_ID = "sim_subscription_id"
        const val COLUMN_SIM_SUBSCRIPTION_SLOT = "sim_subscription_slot"
        const val COLUMN_STREAM_CARDS = "stream_cards"
        const val COLUMN_STREAM_CARDS_PROCESSED = "stream_cards_processed"
        const val COLUMN_STREAM_CARDS_DISPLAYED_COUNTER = "stream_cards_displayed_counter"
        const val COLUMN_MESSAGE_TYPE = "message_type"
        const val COLUMN_FLAG = "flag"

        /**
         * Stored message types. 0 and 9 come from the other side, 1, 2, 3, 4 and 8 are the
         * user's own, 5 is an information row and 11 a note.
         */
        const val TYPE_RECEIVED = 0
        const val TYPE_SENT = 1
        const val TYPE_SENDING = 2
        const val TYPE_ERROR = 3
        const val TYPE_DELIVERED = 4
        private const val TYPE_IMAGE_SENDING = 8
        private const val TYPE_IMAGE_RECEIVED = 9

        private const val MARKER_SCHEDULED = "[Scheduled]"
        private const val MARKER_DRUNK = "[Drunk Message]"
        private const val MARKER_EXPIRE = "[Expire]"
        private const val MARKER_EXPLODE = "[Explode Messaging]"
        private const val MARKER_DISAPPEARING = "[Disappearing]"
    }

    override fun getCreateStatement(): String {
        return "create table if not exists $TABLE (" +
                "$COLUMN_ID integer primary key, " +
                "$COLUMN_CONVERSATION_ID integer not null, " +
                "$COLUMN_TYPE integer not null, " +
                "$COLUMN_DATA text, " +
                "$COLUMN_TIMESTAMP integer not null, " +
                "$COLUMN_MIME_TYPE text, " +
                "$COLUMN_READ integer not null default 0, " +
                "$COLUMN_SEEN integer not null default 0, " +
                "$COLUMN_FROM text, " +
                "$COLUMN_FROM_NUMBER text, " +
                "$COLUMN_SENT_DEVICE integer default -1, " +
                "$COLUMN_SIM_PHONE_NUMBER text, " +
                "$COLUMN_SIM_SUBSCRIPTION_ID integer, " +
                "$COLUMN_SIM_SUBSCRIPTION_SLOT integer, " +
                "$COLUMN_STREAM_CARDS text default '', " +
                "$COLUMN_STREAM_CARDS_PROCESSED integer not null default 0, " +
                "$COLUMN_STREAM_CARDS_DISPLAYED_COUNTER integer not null default 0, " +
                "$COLUMN_MESSAGE_TYPE text, " +
                "$COLUMN_FLAG text);"
    }

    override fun getIndexStatements(): Array<String> {
        return arrayOf(
            "create index if not exists conversation_id_message_index on $TABLE ($COLUMN_CONVERSATION_ID);",
            "create index if not exists timestamp_message_index on $TABLE ($COLUMN_TIMESTAMP);"
        )
    }

    var id: Long = 0
    var conversationId: Long = 0
    var type: Int = TYPE_RECEIVED
    var data: String? = null
    var timestamp: Long = 0
    var mimeType: String? = null
    var read: Boolean = false
    var seen: Boolean = false
    /**
     * Display name of the sender, and the sender's number.
     */
    var from: String? = null
    var fromNumber: String? = null
    var sentDeviceId: Long = -1
    var simPhoneNumber: String? = null
    /**
     * -1 when no subscription was used, -2 for the virtual second number.
     */
    var simSubscriptionId: Int? = null
    var simSubscriptionSlot: Int? = null
    var streamCards: String? = null
    var streamCardsProcessed: Boolean = false
    var streamCardsDisplayedCounter: Int = 0
    /**
     * How the message travelled: "sms", "mms", "rcs", "dm", "whatsapp" or "line".
     */
    var messageType: String? = null
    /**
     * The reaction flag of the message (one of UploadUtil's FLAG_ values), or null.
     */
    var flag: String? = null

    /**
     * True for every type except the received ones.
     */
    val isMe: Boolean
        get() = type != TYPE_RECEIVED && type != TYPE_IMAGE_RECEIVED

    val isOutgoingMessage: Boolean
        get() = type == TYPE_SENT || type == TYPE_SENDING || type == TYPE_ERROR ||
                type == TYPE_DELIVERED || type == TYPE_IMAGE_SENDING

    val isSending: Boolean
        get() = type == TYPE_SENDING || type == TYPE_IMAGE_SENDING

    val isFailedMessage: Boolean
        get() = type == TYPE_ERROR

    val isScheduledMessage: Boolean
        get() = containsMarker(MARKER_SCHEDULED) || containsMarker(MARKER_DRUNK)

    val isExpiring: Boolean
        get() = containsMarker(MARKER_EXPIRE) || containsMarker(MARKER_EXPLODE)

    val isDisappearing: Boolean
        get() = containsMarker(MARKER_DISAPPEARING)

    /**
     * The number of milliseconds written after the message's expiring or disappearing marker, e.g.
     * 60000 for "Hi [Expire] 60000". After a scheduled marker stands the time of day it is due,
     * "Hi [Scheduled] 9:17:58 AM" (as ScheduledMessageReceiver matches it): the milliseconds from
     * now to the first such time after the message was stored. 0 when there is no marker or
     * nothing readable after it.
     */
    val delayAdvanced: Long
        get() {
            val text = data ?: return 0
            for (marker in arrayOf(MARKER_SCHEDULED, MARKER_DRUNK, MARKER_EXPIRE, MARKER_EXPLODE, MARKER_DISAPPEARING)) {
                val index = text.indexOf(marker)
                if (index >= 0) {
                    val after = text.substring(index + marker.length).trim()
                    if (marker != MARKER_SCHEDULED && marker != MARKER_DRUNK) return after.toLongOrNull() ?: 0
                    val time = Calendar.getInstance().apply {
                        this.time = SimpleDateFormat("h:mm:ss a", Locale.getDefault()).parse(after, ParsePosition(0)) ?: return 0
                    }
                    val due = Calendar.getInstance().apply {
                        timeInMillis = timestamp
                        set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY))
                        set(Calendar.MINUTE, time.get(Calendar.MINUTE))
                        set(Calendar.SECOND, time.get(Calendar.SECOND))
                        set(Calendar.MILLISECOND, 0)
                        if (timeInMillis <= timestamp) add(Calendar.DAY_OF_MONTH, 1)
                    }
                    return due.timeInMillis - System.currentTimeMillis()
                }
            }
            return 0
        }

    private fun containsMarker(marker: String): Boolean {
        return data?.contains(marker) ?: false
    }

    fun fillFromCursor(cursor: Cursor) {
        // Columns are matched by name, so a partial projection fills only the fields it selects.
        for (i in 0 until cursor.columnCount) {
            when (cursor.getColumnName(i)) {
                COLUMN_ID -> id = cursor.getLong(i)
                COLUMN_CONVERSATION_ID -> conversationId = cursor.getLong(i)
                COLUMN_TYPE -> type = cursor.getInt(i)
                COLUMN_DATA -> data = cursor.getString(i)
                COLUMN_TIMESTAMP -> timestamp = cursor.getLong(i)
                COLUMN_MIME_TYPE -> mimeType = cursor.getString(i)
                COLUMN_READ -> read = cursor.getInt(i) == 1
                COLUMN_SEEN -> seen = cursor.getInt(i) == 1
                COLUMN_FROM -> from = cursor.getString(i)
                COLUMN_FROM_NUMBER -> fromNumber = cursor.getString(i)
                COLUMN_SENT_DEVICE -> sentDeviceId = cursor.getLong(i)
                COLUMN_SIM_PHONE_NUMBER -> simPhoneNumber = cursor.getString(i)
                COLUMN_SIM_SUBSCRIPTION_ID -> simSubscriptionId = if (cursor.isNull(i)) null else cursor.getInt(i)
                COLUMN_SIM_SUBSCRIPTION_SLOT -> simSubscriptionSlot = if (cursor.isNull(i)) null else cursor.getInt(i)
                COLUMN_STREAM_CARDS -> streamCards = cursor.getString(i)
                COLUMN_STREAM_CARDS_PROCESSED -> streamCardsProcessed = cursor.getInt(i) == 1
                COLUMN_STREAM_CARDS_DISPLAYED_COUNTER -> streamCardsDisplayedCounter = cursor.getInt(i)
                COLUMN_MESSAGE_TYPE -> messageType = cursor.getString(i)
                COLUMN_FLAG -> flag = cursor.getString(i)
            }
        }
    }
}
