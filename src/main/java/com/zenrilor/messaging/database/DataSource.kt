package com.zenrilor.messaging.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.zenrilor.messaging.common.google.DraftCache
import com.zenrilor.messaging.crushh.models.MeiMessage
import com.zenrilor.messaging.database.model.Contact
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.utils.AddressUtils
import com.zenrilor.messaging.utils.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Access to the app's local messaging database (contacts, conversations and messages, see
 * DatabaseSQLiteHelper). Conversations are keyed by the system thread id. One open handle is
 * shared; ensureActionable drops it so the next call opens a fresh one.
 */
object DataSource {

    private const val TAG = "DataSource"

    private const val MIME_TEXT_PLAIN = "text/plain"

    /**
     * Boxes of ContactsDatabase: a chat with a saved contact, a group, an unknown sender, and the
     * unread box, which is filtered on the read flag instead of folder_id.
     */
    private const val FOLDER_CHATS = 0L
    private const val FOLDER_GROUPS = 1L
    private const val FOLDER_UNKNOWN = 2L
    private const val FOLDER_UNREAD = 5L

    private const val CONVERSATION_ORDER =
        "${Conversation.COLUMN_PINNED} DESC, ${Conversation.COLUMN_TIMESTAMP} DESC"
    private const val NEWEST_MESSAGE_FIRST = "${Message.COLUMN_TIMESTAMP} DESC, ${Message.COLUMN_ID} DESC"

    /**
     * Material 500 tones; a new contact or conversation gets the one picked by its number.
     */
    private val COLORS = intArrayOf(
        Color.parseColor("#F44336"), Color.parseColor("#E91E63"), Color.parseColor("#9C27B0"),
        Color.parseColor("#673AB7"), Color.parseColor("#3F51B5"), Color.parseColor("#2196F3"),
        Color.parseColor("#009688"), Color.parseColor("#4CAF50"), Color.parseColor("#FF9800"),
        Color.parseColor("#795548"), Color.parseColor("#607D8B")
    )

    private var openHelper: DatabaseSQLiteHelper? = null
    private var openDatabase: SQLiteDatabase? = null

    @Synchronized
    private fun database(context: Context): SQLiteDatabase {
        val current = openDatabase
        if (current != null && current.isOpen) {
            return current
        }
        val helper = openHelper ?: DatabaseSQLiteHelper(context).also { openHelper = it }
        val database = helper.writableDatabase
        openDatabase = database
        return database
    }

    /**
     * Recovery step before retrying a failed call: closes the handle and the helper and opens
     * them again. A failure to close is ignored.
     */
    @Synchronized
    fun ensureActionable(context: Context) {
        Log.v(TAG, "ensuring database actionable")
        try {
            openDatabase?.close()
        } catch (ignored: Exception) {
        }
        try {
            openHelper?.close()
        } catch (ignored: Exception) {
        }
        openDatabase = null
        openHelper = null
        database(context)
    }

    /**
     * Stores the contacts in one transaction. A contact whose phone number is already stored
     * updates that row. The listener, when given, hears the progress in percent and then onDone.
     */
    fun insertContacts(context: Context, contacts: List<Contact>, listener: ProgressUpdateListener?) {
        val database = database(context)
        database.beginTransaction()
        try {
            contacts.forEachIndexed { index, contact ->
                val values = contactValues(contact)
                val existing = database.query(
                    "contact", arrayOf("_id"), "phone_number = ?",
                    arrayOf(values.getAsString("phone_number")), null, null, null, "1"
                ).use { if (it.moveToFirst()) it.getLong(0) else null }
                if (existing != null) {
                    database.update("contact", values, "_id = ?", arrayOf(existing.toString()))
                    contact.id = existing
                } else {
                    contact.id = database.insert("contact", null, values)
                }
                listener?.onProgressUpdate((index + 1) * 100 / contacts.size)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        listener?.onDone()
    }

    /**
     * The stored contacts of the ", " separated numbers, in their order. Numbers without a
     * stored contact are left out.
     */
    fun getContacts(context: Context, numbers: String?): List<Contact> {
        val contacts = ArrayList<Contact>()
        for (number in splitNumbers(numbers)) {
            findContact(context, number)?.let { contacts.add(it) }
        }
        return contacts
    }

    /**
     * The stored contacts named in the ", " separated names, e.g. a conversation title, in their
     * order. Names without a stored contact are left out.
     */
    fun getContactsByNames(context: Context, names: String?): List<Contact> {
        val contacts = ArrayList<Contact>()
        for (name in splitNumbers(names)) {
            database(context).query(
                "contact", null, "name = ?", arrayOf(name), null, null, null, "1"
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    contacts.add(Contact().apply { fillFromCursor(cursor) })
                }
            }
        }
        return contacts
    }

    /**
     * Like getContacts, but a number without a stored contact is stored first, named by the
     * number itself, so every number gets a contact.
     */
    fun getContactsOrInsert(context: Context, numbers: String?): List<Contact> {
        val contacts = ArrayList<Contact>()
        for (number in splitNumbers(numbers)) {
            var contact = findContact(context, number)
            if (contact == null) {
                contact = Contact()
                contact.phoneNumber = number
                contact.name = number
                contact.idMatcher = idMatcher(number)
                contact.color = colorFor(number)
                contact.id = database(context).insert("contact", null, contactValues(contact))
            }
            contacts.add(contact)
        }
        return contacts
    }

    /**
     * Copies the Mei account state of each user onto the stored contacts with the same number.
     */
    fun updateContacts(context: Context, users: List<CUser>) {
        val database = database(context)
        database.beginTransaction()
        try {
            for (user in users) {
                val number = user.number ?: user.name ?: continue
                val contact = findContact(context, number) ?: continue
                val values = ContentValues()
                values.put("mei_user_id", user.userID.toLong())
                values.put("mei_user_status", user.status)
                values.put("mei_user_login_status", user.activeUser)
                values.put("mei_user_public_key", user.publicKey ?: "")
                values.put("mei_user_rcs_enabled", if (user.isDMEnabled) 1 else 0)
                values.put("mei_user_updated_at", parseDate(user.updatedAt))
                database.update("contact", values, "_id = ?", arrayOf(contact.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun findContact(context: Context, number: String): Contact? {
        val database = database(context)
        database.query(
            "contact", null, "phone_number = ? OR id_matcher = ?",
            arrayOf(number, idMatcher(number)), null, null, null, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Contact().apply { fillFromCursor(cursor) }
            }
        }
        // Stored numbers may be formatted differently, e.g. "(555) 123-4567" for "5551234567".
        database.query("contact", null, null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val stored = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"))
                if (PhoneNumberUtils.compare(context, stored, number)) {
                    return Contact().apply { fillFromCursor(cursor) }
                }
            }
        }
        return null
    }

    private fun contactValues(contact: Contact): ContentValues {
        val number = contact.phoneNumber ?: ""
        val values = ContentValues()
        values.put("phone_number", number)
        values.put("id_matcher", contact.idMatcher ?: idMatcher(number))
        values.put("name", contact.name ?: number)
        values.put("type", contact.type)
        values.put("color", contact.color ?: colorFor(number))
        values.put("mei_user_id", contact.meiUserId)
        values.put("mei_user_status", if (contact.meiUserOnlineStatus) 1 else 0)
        values.put("mei_user_login_status", if (contact.meiUserLoginStatus) 1 else 0)
        values.put("mei_user_public_key", contact.meiUserPublicKey ?: "")
        values.put("mei_user_rcs_enabled", if (contact.meiUserRcsStatus) 1 else 0)
        values.put("mei_user_updated_at", contact.meiUpdatedAt)
        return values
    }

    /**
     * Stores the conversations, replacing rows with the same id, and copies each one's SMS and
     * MMS messages from the system store. The listeners hear the progress from 10 to 100 percent
     * as the conversations are done.
     */
    fun insertConversations(
        conversations: List<Conversation>, context: Context,
        listeners: Collection<ProgressUpdateListener>?
    ) {
        val database = database(context)
        val contactsDatabase = ContactsDatabase(context)
        conversations.forEachIndexed { index, conversation ->
            if (conversation.idMatcher.isNullOrEmpty()) {
                conversation.idMatcher = idMatcher(conversation.phoneNumbers ?: "")
            }
            if (conversation.labels == null) {
                val labelIds = contactsDatabase.getLabelIdsFromThread(conversation.id)
                conversation.labels = if (labelIds.isEmpty()) null else TextUtils.join(",", labelIds)
            }
            // A conversation that already holds messages keeps them; only an empty one gets the
            // system messages, so a repeated sync does not duplicate them.
            val stored = countMessages(database, conversation.id)
            val messages = if (stored == 0) querySystemMessages(context, conversation.id) else emptyList()
            database.beginTransaction()
            try {
                for (message in messages) {
                    insertMessageRow(database, message)
                }
                conversation.messageCount = stored + messages.size
                conversation.mHasError = conversation.mHasError || messages.any { it.type == Message.TYPE_ERROR }
                messages.lastOrNull()?.let { last ->
                    if (conversation.timestamp == 0L) {
                        conversation.timestamp = last.timestamp
                    }
                    if (conversation.snippet == null) {
                        conversation.snippet = snippetOf(last.data, last.mimeType)
                    }
                }
                database.insertWithOnConflict(
                    Conversation.TABLE, null, conversationValues(conversation),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            val progress = 10 + (index + 1) * 90 / conversations.size
            listeners?.forEach { it.onProgressUpdate(progress) }
        }
    }

    fun getConversation(context: Context, conversationId: Long): Conversation? {
        database(context).query(
            Conversation.TABLE, null, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString()), null, null, null, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Conversation().apply { fillFromCursor(cursor) }
            }
        }
        return null
    }

    /**
     * The id of the conversation with exactly these ", " separated numbers, or null.
     */
    fun findConversationId(context: Context, phoneNumbers: String): Long? {
        database(context).query(
            Conversation.TABLE, arrayOf(Conversation.COLUMN_ID), "${Conversation.COLUMN_ID_MATCHER} = ?",
            arrayOf(idMatcher(phoneNumbers)), null, null, null, "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }

    fun getAllFolderConversations(context: Context): Cursor {
        return database(context).query(
            Conversation.TABLE, null, "${Conversation.COLUMN_BLOCKED} = 0",
            null, null, null, CONVERSATION_ORDER
        )
    }

    /**
     * Conversations of one box: chats, groups or unknown senders by their folder, the unread box
     * by the read flag. Blocked conversations are left out.
     */
    fun getFolderConversations(context: Context, folderId: Long): Cursor {
        return if (folderId == FOLDER_UNREAD) {
            database(context).query(
                Conversation.TABLE, null,
                "${Conversation.COLUMN_BLOCKED} = 0 AND ${Conversation.COLUMN_READ} = 0",
                null, null, null, CONVERSATION_ORDER
            )
        } else {
            database(context).query(
                Conversation.TABLE, null,
                "${Conversation.COLUMN_BLOCKED} = 0 AND ${Conversation.COLUMN_FOLDER_ID} = ?",
                arrayOf(folderId.toString()), null, null, CONVERSATION_ORDER
            )
        }
    }

    /**
     * Conversations whose label list holds the label id. Blocked conversations are left out.
     */
    fun getLabeledConversations(context: Context, labelId: Long): Cursor {
        return database(context).query(
            Conversation.TABLE, null,
            "${Conversation.COLUMN_BLOCKED} = 0 AND (',' || ${Conversation.COLUMN_LABELS} || ',') LIKE ?",
            arrayOf("%,$labelId,%"), null, null, CONVERSATION_ORDER
        )
    }

    fun getAllBlockedConversations(context: Context): Cursor {
        return database(context).query(
            Conversation.TABLE, null, "${Conversation.COLUMN_BLOCKED} = 1",
            null, null, null, CONVERSATION_ORDER
        )
    }

    /**
     * Marks the conversation and its messages read and seen. With markInSystemStore the thread's
     * SMS and MMS are marked in the system store too.
     */
    @JvmOverloads
    fun readConversation(context: Context, conversationId: Long, markInSystemStore: Boolean = false) {
        val database = database(context)
        val values = ContentValues()
        values.put(Message.COLUMN_READ, 1)
        values.put(Message.COLUMN_SEEN, 1)
        database.update(
            Message.TABLE, values,
            "${Message.COLUMN_CONVERSATION_ID} = ? AND (${Message.COLUMN_READ} = 0 OR ${Message.COLUMN_SEEN} = 0)",
            arrayOf(conversationId.toString())
        )
        val conversationValues = ContentValues()
        conversationValues.put(Conversation.COLUMN_READ, 1)
        database.update(
            Conversation.TABLE, conversationValues, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString())
        )

        if (markInSystemStore) {
            val systemValues = ContentValues()
            systemValues.put(Telephony.Sms.READ, 1)
            systemValues.put(Telephony.Sms.SEEN, 1)
            val where = "${Telephony.Sms.THREAD_ID} = ? AND (${Telephony.Sms.READ} = 0 OR ${Telephony.Sms.SEEN} = 0)"
            try {
                context.contentResolver.update(Telephony.Sms.CONTENT_URI, systemValues, where, arrayOf(conversationId.toString()))
                context.contentResolver.update(Telephony.Mms.CONTENT_URI, systemValues, where, arrayOf(conversationId.toString()))
            } catch (e: SecurityException) {
                Log.w(TAG, "no permission to mark the system thread read", e)
            }
        }
    }

    fun unreadConversation(context: Context, conversationId: Long) {
        val values = ContentValues()
        values.put(Conversation.COLUMN_READ, 0)
        database(context).update(
            Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString())
        )
    }

    /**
     * Marks every message of the conversation seen, leaving the read state as it is.
     */
    fun seenConversation(context: Context, conversationId: Long) {
        val values = ContentValues()
        values.put(Message.COLUMN_SEEN, 1)
        database(context).update(
            Message.TABLE, values,
            "${Message.COLUMN_CONVERSATION_ID} = ? AND ${Message.COLUMN_SEEN} = 0",
            arrayOf(conversationId.toString())
        )
    }

    fun blockConversation(context: Context, conversationId: Long) {
        setBlocked(context, conversationId, true)
    }

    fun unblockConversation(context: Context, conversationId: Long) {
        setBlocked(context, conversationId, false)
    }

    private fun setBlocked(context: Context, conversationId: Long, blocked: Boolean) {
        val values = ContentValues()
        values.put(Conversation.COLUMN_BLOCKED, if (blocked) 1 else 0)
        database(context).update(
            Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString())
        )
    }

    /**
     * Writes the user's settings of the conversation: pin, colour, mute, title, picture, block
     * state and box.
     */
    fun updateConversationSettings(context: Context, conversation: Conversation) {
        val values = ContentValues()
        values.put(Conversation.COLUMN_PINNED, if (conversation.pinned) 1 else 0)
        values.put(Conversation.COLUMN_COLOR, conversation.color)
        values.put(Conversation.COLUMN_MUTE, if (conversation.notificationsMute) 1 else 0)
        values.put(Conversation.COLUMN_TITLE, conversation.title ?: "")
        values.put(Conversation.COLUMN_IMAGE_URI, conversation.imageUri)
        values.put(Conversation.COLUMN_BLOCKED, if (conversation.blocked) 1 else 0)
        values.put(Conversation.COLUMN_FOLDER_ID, conversation.folderId)
        database(context).update(
            Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversation.id.toString())
        )
    }

    /**
     * A blank title goes back to the names of the conversation's numbers.
     */
    fun updateConversationTitle(context: Context, conversationId: Long, title: String?) {
        var newTitle = title
        if (newTitle.isNullOrBlank()) {
            val conversation = getConversation(context, conversationId) ?: return
            newTitle = titleFor(context, conversation.phoneNumbers)
        }
        val values = ContentValues()
        values.put(Conversation.COLUMN_TITLE, newTitle)
        database(context).update(
            Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString())
        )
    }

    /**
     * Replaces the conversation's label list, e.g. "3,7,9"; null clears it.
     */
    fun updateConversationLabels(context: Context, conversationId: Long, labels: String?) {
        val values = ContentValues()
        values.put(Conversation.COLUMN_LABELS, labels)
        database(context).update(
            Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString())
        )
    }

    /**
     * Takes a deleted label off every conversation; a list left empty becomes null.
     */
    fun updateAllConversationLabels(context: Context, labelId: Long) {
        val database = database(context)
        val removed = labelId.toString()
        val updates = HashMap<Long, String?>()
        database.query(
            Conversation.TABLE, arrayOf(Conversation.COLUMN_ID, Conversation.COLUMN_LABELS),
            "(',' || ${Conversation.COLUMN_LABELS} || ',') LIKE ?", arrayOf("%,$removed,%"),
            null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val remaining = cursor.getString(1).split(",").map { it.trim() }.filter { it.isNotEmpty() && it != removed }
                updates[cursor.getLong(0)] = if (remaining.isEmpty()) null else remaining.joinToString(",")
            }
        }
        for ((conversationId, labels) in updates) {
            updateConversationLabels(context, conversationId, labels)
        }
    }

    /**
     * Copies every conversation's labels from ContactsDatabase again.
     */
    fun updateAllConversationsLabels(context: Context) {
        val contactsDatabase = ContactsDatabase(context)
        val ids = ArrayList<Long>()
        database(context).query(
            Conversation.TABLE, arrayOf(Conversation.COLUMN_ID), null, null, null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0))
            }
        }
        for (conversationId in ids) {
            val labelIds = contactsDatabase.getLabelIdsFromThread(conversationId)
            updateConversationLabels(context, conversationId, if (labelIds.isEmpty()) null else TextUtils.join(",", labelIds))
        }
    }

    /**
     * Keeps the Mei messages on the conversation with the contact's number, as Gson JSON. Nothing
     * is written when there is no such conversation.
     */
    fun setConversationMeiMessages(context: Context, meiMessages: List<MeiMessage>, contactNumber: String) {
        val conversationId = findConversationId(context, contactNumber) ?: return
        val values = ContentValues()
        values.put(Conversation.COLUMN_MEI_MESSAGES, Gson().toJson(meiMessages))
        database(context).update(
            Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString())
        )
    }

    /**
     * Sets the conversation's preview after a message change. Media types get an empty snippet,
     * and a failed message (type 3) marks the conversation as having an error.
     */
    fun updateConversation(
        context: Context, conversationId: Long, read: Boolean, timestamp: Long,
        snippet: String?, mimeType: String?, type: Int
    ) {
        val values = ContentValues()
        values.put(Conversation.COLUMN_READ, if (read) 1 else 0)
        values.put(Conversation.COLUMN_TIMESTAMP, timestamp)
        values.put(Conversation.COLUMN_SNIPPET, snippetOf(snippet, mimeType))
        if (type == Message.TYPE_ERROR) {
            values.put(Conversation.COLUMN_HAS_ERROR, 1)
        }
        database(context).update(
            Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?",
            arrayOf(conversationId.toString())
        )
    }

    /**
     * Deletes the thread's drafts from the system SMS and MMS store and returns how many went.
     */
    fun deleteDrafts(context: Context, conversationId: Long): Int {
        var deleted = 0
        try {
            deleted += context.contentResolver.delete(
                Telephony.Sms.CONTENT_URI,
                "${Telephony.Sms.THREAD_ID} = ? AND ${Telephony.Sms.TYPE} = ${Telephony.Sms.MESSAGE_TYPE_DRAFT}",
                arrayOf(conversationId.toString())
            )
            deleted += context.contentResolver.delete(
                Telephony.Mms.CONTENT_URI,
                "${Telephony.Mms.THREAD_ID} = ? AND ${Telephony.Mms.MESSAGE_BOX} = ${Telephony.Mms.MESSAGE_BOX_DRAFTS}",
                arrayOf(conversationId.toString())
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "no permission to delete drafts", e)
        }
        DraftCache.getInstance()?.refresh()
        return deleted
    }

    /**
     * Stores the message in the conversation of the ", " separated numbers, creating the
     * conversation when there is none, and returns the conversation id.
     */
    fun insertMessage(message: Message, phoneNumbers: String, context: Context): Long {
        val conversationId = findConversationId(context, phoneNumbers)
            ?: createConversation(context, phoneNumbers, message, if (message.conversationId > 0) message.conversationId else null)
        message.conversationId = conversationId
        val database = database(context)
        insertMessageRow(database, message)
        updateConversationForMessage(database, conversationId, message)
        return conversationId
    }

    /**
     * Stores the message in the given conversation, creating it with the ", " separated numbers
     * when it does not exist yet. Returns the new message id.
     */
    fun insertMessageUpdateOrCreateConvo(context: Context, message: Message, conversationId: Long, phoneNumbers: String): Long {
        if (getConversation(context, conversationId) == null) {
            createConversation(context, phoneNumbers, message, conversationId)
        }
        message.conversationId = conversationId
        val database = database(context)
        val messageId = insertMessageRow(database, message)
        updateConversationForMessage(database, conversationId, message)
        return messageId
    }

    fun getMessage(context: Context, messageId: Long): Message? {
        database(context).query(
            Message.TABLE, null, "${Message.COLUMN_ID} = ?", arrayOf(messageId.toString()),
            null, null, null, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Message().apply { fillFromCursor(cursor) }
            }
        }
        return null
    }

    /**
     * The newest messages of the conversation, newest first.
     */
    fun getMessages(context: Context, conversationId: Long, limit: Int): List<Message> {
        return database(context).query(
            Message.TABLE, null, "${Message.COLUMN_CONVERSATION_ID} = ?",
            arrayOf(conversationId.toString()), null, null, NEWEST_MESSAGE_FIRST, limit.toString()
        ).use { toMessages(it) }
    }

    fun getLatestMessage(context: Context, conversationId: Long): Message? {
        return getMessages(context, conversationId, 1).firstOrNull()
    }

    /**
     * The newest text message of any conversation.
     */
    fun getLatestTextMessage(context: Context): Message? {
        return database(context).query(
            Message.TABLE, null, "${Message.COLUMN_MIME_TYPE} = ?", arrayOf(MIME_TEXT_PLAIN),
            null, null, NEWEST_MESSAGE_FIRST, "1"
        ).use { toMessages(it) }.firstOrNull()
    }

    /**
     * The newest messages of all conversations, newest first.
     */
    fun getNumberOfMessages(context: Context, limit: Int): List<Message> {
        return database(context).query(
            Message.TABLE, null, null, null, null, null, NEWEST_MESSAGE_FIRST, limit.toString()
        ).use { toMessages(it) }
    }

    /**
     * The newest media (any type other than text/plain) of all conversations, newest first.
     */
    fun getAllMediaMessagesList(context: Context, limit: Int): List<Message> {
        return database(context).query(
            Message.TABLE, null, "${Message.COLUMN_MIME_TYPE} != ?", arrayOf(MIME_TEXT_PLAIN),
            null, null, NEWEST_MESSAGE_FIRST, limit.toString()
        ).use { toMessages(it) }
    }

    fun getMediaMessages(context: Context, conversationId: Long): List<Message> {
        return database(context).query(
            Message.TABLE, null,
            "${Message.COLUMN_CONVERSATION_ID} = ? AND ${Message.COLUMN_MIME_TYPE} != ?",
            arrayOf(conversationId.toString(), MIME_TEXT_PLAIN), null, null, NEWEST_MESSAGE_FIRST
        ).use { toMessages(it) }
    }

    /**
     * Messages whose text contains the query, newest first; null for an empty query.
     */
    fun searchMessages(context: Context, query: String?): Cursor? {
        if (query.isNullOrEmpty()) {
            return null
        }
        val escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return database(context).query(
            Message.TABLE, null, "${Message.COLUMN_DATA} LIKE ? ESCAPE '\\'", arrayOf("%$escaped%"),
            null, null, NEWEST_MESSAGE_FIRST
        )
    }

    /**
     * Messages that already have stream cards, newest first. A conversation id of -1 takes every
     * conversation.
     */
    fun getAllStreamCardsMessages(context: Context, conversationId: Long, limit: Int): Cursor {
        val selection = StringBuilder("${Message.COLUMN_STREAM_CARDS_PROCESSED} = 1 AND " +
                "${Message.COLUMN_STREAM_CARDS} IS NOT NULL AND ${Message.COLUMN_STREAM_CARDS} != ''")
        return queryStreamMessages(context, selection, conversationId, limit)
    }

    /**
     * Text messages not yet processed for stream cards, newest first. A conversation id of -1
     * takes every conversation.
     */
    fun getAllNonProcessedMessages(context: Context, conversationId: Long, limit: Int): Cursor {
        val selection = StringBuilder("${Message.COLUMN_STREAM_CARDS_PROCESSED} = 0 AND " +
                "${Message.COLUMN_MIME_TYPE} = '$MIME_TEXT_PLAIN'")
        return queryStreamMessages(context, selection, conversationId, limit)
    }

    private fun queryStreamMessages(context: Context, selection: StringBuilder, conversationId: Long, limit: Int): Cursor {
        var args: Array<String>? = null
        if (conversationId != -1L) {
            selection.append(" AND ${Message.COLUMN_CONVERSATION_ID} = ?")
            args = arrayOf(conversationId.toString())
        }
        return database(context).query(
            Message.TABLE, null, selection.toString(), args, null, null, NEWEST_MESSAGE_FIRST, limit.toString()
        )
    }

    fun updateMessageData(context: Context, messageId: Long, data: String) {
        val values = ContentValues()
        values.put(Message.COLUMN_DATA, data)
        database(context).update(Message.TABLE, values, "${Message.COLUMN_ID} = ?", arrayOf(messageId.toString()))
    }

    /**
     * Stores a message's stream cards (a JSON list of RichCard, "" for none) and marks it processed.
     */
    fun updateStreamCards(context: Context, messageId: Long, streamCards: String) {
        val values = ContentValues()
        values.put(Message.COLUMN_STREAM_CARDS, streamCards)
        values.put(Message.COLUMN_STREAM_CARDS_PROCESSED, 1)
        database(context).update(Message.TABLE, values, "${Message.COLUMN_ID} = ?", arrayOf(messageId.toString()))
    }

    /**
     * Sets the message's type and, when given, how it travelled ("sms", "mms", ...).
     */
    @JvmOverloads
    fun updateMessageType(context: Context, messageId: Long, type: Int, messageType: String? = null) {
        val values = ContentValues()
        values.put(Message.COLUMN_TYPE, type)
        if (messageType != null) {
            values.put(Message.COLUMN_MESSAGE_TYPE, messageType)
        }
        database(context).update(Message.TABLE, values, "${Message.COLUMN_ID} = ?", arrayOf(messageId.toString()))
    }

    /**
     * A scheduled message went out: its text becomes the sent content, dated now, and the
     * conversation preview follows.
     */
    fun updateScheduledMessage(context: Context, messageId: Long, content: String) {
        val message = getMessage(context, messageId) ?: return
        val now = System.currentTimeMillis()
        val values = ContentValues()
        values.put(Message.COLUMN_DATA, content)
        values.put(Message.COLUMN_TIMESTAMP, now)
        database(context).update(Message.TABLE, values, "${Message.COLUMN_ID} = ?", arrayOf(messageId.toString()))

        val conversationValues = ContentValues()
        conversationValues.put(Conversation.COLUMN_SNIPPET, snippetOf(content, message.mimeType))
        conversationValues.put(Conversation.COLUMN_TIMESTAMP, now)
        database(context).update(
            Conversation.TABLE, conversationValues, "${Conversation.COLUMN_ID} = ?",
            arrayOf(message.conversationId.toString())
        )
    }

    fun deleteMessage(context: Context, messageId: Long): Int {
        return database(context).delete(Message.TABLE, "${Message.COLUMN_ID} = ?", arrayOf(messageId.toString()))
    }

    /**
     * Deletes the conversation's failed messages (type 3) and clears its error mark.
     */
    fun deleteFailedMessage(context: Context, conversationId: Long) {
        val database = database(context)
        database.delete(
            Message.TABLE, "${Message.COLUMN_CONVERSATION_ID} = ? AND ${Message.COLUMN_TYPE} = ?",
            arrayOf(conversationId.toString(), Message.TYPE_ERROR.toString())
        )
        val values = ContentValues()
        values.put(Conversation.COLUMN_HAS_ERROR, 0)
        values.put(Conversation.COLUMN_MESSAGE_COUNT, countMessages(database, conversationId))
        database.update(Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?", arrayOf(conversationId.toString()))
    }

    private fun insertMessageRow(database: SQLiteDatabase, message: Message): Long {
        val values = ContentValues()
        if (message.id > 0) {
            values.put(Message.COLUMN_ID, message.id)
        }
        values.put(Message.COLUMN_CONVERSATION_ID, message.conversationId)
        values.put(Message.COLUMN_TYPE, message.type)
        values.put(Message.COLUMN_DATA, message.data)
        values.put(Message.COLUMN_TIMESTAMP, message.timestamp)
        values.put(Message.COLUMN_MIME_TYPE, message.mimeType)
        values.put(Message.COLUMN_READ, if (message.read) 1 else 0)
        values.put(Message.COLUMN_SEEN, if (message.seen) 1 else 0)
        values.put(Message.COLUMN_FROM, message.from)
        values.put(Message.COLUMN_FROM_NUMBER, message.fromNumber)
        values.put(Message.COLUMN_SENT_DEVICE, message.sentDeviceId)
        values.put(Message.COLUMN_SIM_PHONE_NUMBER, message.simPhoneNumber)
        values.put(Message.COLUMN_SIM_SUBSCRIPTION_ID, message.simSubscriptionId)
        values.put(Message.COLUMN_SIM_SUBSCRIPTION_SLOT, message.simSubscriptionSlot)
        values.put(Message.COLUMN_STREAM_CARDS, message.streamCards ?: "")
        values.put(Message.COLUMN_STREAM_CARDS_PROCESSED, if (message.streamCardsProcessed) 1 else 0)
        values.put(Message.COLUMN_STREAM_CARDS_DISPLAYED_COUNTER, message.streamCardsDisplayedCounter)
        values.put(Message.COLUMN_MESSAGE_TYPE, message.messageType)
        values.put(Message.COLUMN_FLAG, message.flag)
        val id = database.insertWithOnConflict(Message.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        message.id = id
        return id
    }

    private fun updateConversationForMessage(database: SQLiteDatabase, conversationId: Long, message: Message) {
        val values = ContentValues()
        values.put(Conversation.COLUMN_TIMESTAMP, message.timestamp)
        values.put(Conversation.COLUMN_SNIPPET, snippetOf(message.data, message.mimeType))
        values.put(Conversation.COLUMN_READ, if (message.read) 1 else 0)
        values.put(Conversation.COLUMN_MESSAGE_COUNT, countMessages(database, conversationId))
        if (message.type == Message.TYPE_ERROR) {
            values.put(Conversation.COLUMN_HAS_ERROR, 1)
        }
        database.update(Conversation.TABLE, values, "${Conversation.COLUMN_ID} = ?", arrayOf(conversationId.toString()))
    }

    /**
     * Makes the conversation row for the numbers. Without a given id, the system thread of the
     * numbers is looked up or created; if that fails the database picks the id.
     */
    private fun createConversation(context: Context, phoneNumbers: String, message: Message, conversationId: Long?): Long {
        val numbers = splitNumbers(phoneNumbers)
        var id = conversationId ?: Utils.getOrCreateThreadId(context, numbers.toSet())
        val contacts = getContacts(context, phoneNumbers)

        val conversation = Conversation()
        conversation.phoneNumbers = numbers.joinToString(", ")
        conversation.idMatcher = idMatcher(phoneNumbers)
        conversation.title = titleFor(context, phoneNumbers)
        conversation.color = contacts.firstOrNull()?.color ?: colorFor(phoneNumbers)
        conversation.timestamp = message.timestamp
        conversation.snippet = snippetOf(message.data, message.mimeType)
        conversation.read = message.read
        conversation.folderId = when {
            numbers.size > 1 -> FOLDER_GROUPS
            contacts.isEmpty() || contacts[0].name == contacts[0].phoneNumber -> FOLDER_UNKNOWN
            else -> FOLDER_CHATS
        }
        val values = conversationValues(conversation)
        if (id <= 0) {
            values.remove(Conversation.COLUMN_ID)
        } else {
            values.put(Conversation.COLUMN_ID, id)
        }
        id = database(context).insertWithOnConflict(Conversation.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    private fun conversationValues(conversation: Conversation): ContentValues {
        val values = ContentValues()
        values.put(Conversation.COLUMN_ID, conversation.id)
        values.put(Conversation.COLUMN_COLOR, conversation.color)
        values.put(Conversation.COLUMN_PINNED, if (conversation.pinned) 1 else 0)
        values.put(Conversation.COLUMN_READ, if (conversation.read) 1 else 0)
        values.put(Conversation.COLUMN_TIMESTAMP, conversation.timestamp)
        values.put(Conversation.COLUMN_TITLE, conversation.title ?: "")
        values.put(Conversation.COLUMN_PHONE_NUMBERS, conversation.phoneNumbers ?: "")
        values.put(Conversation.COLUMN_SNIPPET, conversation.snippet)
        values.put(Conversation.COLUMN_IMAGE_URI, conversation.imageUri)
        values.put(Conversation.COLUMN_ID_MATCHER, conversation.idMatcher ?: "")
        values.put(Conversation.COLUMN_MUTE, if (conversation.notificationsMute) 1 else 0)
        values.put(Conversation.COLUMN_BLOCKED, if (conversation.blocked) 1 else 0)
        values.put(Conversation.COLUMN_FOLDER_ID, conversation.folderId)
        values.put(Conversation.COLUMN_LABELS, conversation.labels)
        values.put(Conversation.COLUMN_MEI_MESSAGES, conversation.meiMessages)
        values.put(Conversation.COLUMN_MESSAGE_COUNT, conversation.messageCount)
        values.put(Conversation.COLUMN_HAS_ERROR, if (conversation.mHasError) 1 else 0)
        return values
    }

    private fun countMessages(database: SQLiteDatabase, conversationId: Long): Int {
        database.rawQuery(
            "SELECT COUNT(*) FROM ${Message.TABLE} WHERE ${Message.COLUMN_CONVERSATION_ID} = ?",
            arrayOf(conversationId.toString())
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    private fun toMessages(cursor: Cursor): List<Message> {
        val messages = ArrayList<Message>()
        while (cursor.moveToNext()) {
            messages.add(Message().apply { fillFromCursor(cursor) })
        }
        return messages
    }

    /**
     * The names of the ", " separated numbers from the stored contacts, each number standing in
     * for a contact that is not stored.
     */
    private fun titleFor(context: Context, phoneNumbers: String?): String {
        return splitNumbers(phoneNumbers).joinToString(", ") { number ->
            findContact(context, number)?.name ?: number
        }
    }

    /**
     * Text is shown as it is; media gets an empty preview.
     */
    private fun snippetOf(data: String?, mimeType: String?): String {
        return if (mimeType == null || mimeType == MIME_TEXT_PLAIN) data ?: "" else ""
    }

    private fun splitNumbers(numbers: String?): List<String> {
        if (numbers.isNullOrBlank()) {
            return emptyList()
        }
        return numbers.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * A key that matches the same set of numbers however they are written: the last 7 digits of
     * each number (an address without digits, such as an email, in lower case), sorted and
     * joined with ",". "+1 (555) 123-4567, 5559876543" gives "1234567,9876543".
     */
    private fun idMatcher(phoneNumbers: String): String {
        return splitNumbers(phoneNumbers).map { number ->
            val digits = number.filter { it.isDigit() }
            when {
                digits.isEmpty() -> number.lowercase(Locale.US)
                digits.length > 7 -> digits.substring(digits.length - 7)
                else -> digits
            }
        }.sorted().joinToString(",")
    }

    private fun colorFor(number: String): Int {
        return COLORS[Math.floorMod(idMatcher(number).hashCode(), COLORS.size)]
    }

    /**
     * Epoch milliseconds of a server date such as "2024-05-01T10:00:00.000Z" or
     * "2024-05-01 10:00:00"; the current time when it can't be read.
     */
    private fun parseDate(date: String?): Long {
        if (date != null) {
            for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss")) {
                try {
                    val parsed = SimpleDateFormat(pattern, Locale.US).parse(date)
                    if (parsed != null) {
                        return parsed.time
                    }
                } catch (ignored: ParseException) {
                }
            }
        }
        return System.currentTimeMillis()
    }

    /**
     * The thread's SMS and MMS as local messages, oldest first. Drafts are left in the system
     * store; each MMS part becomes its own message.
     */
    private fun querySystemMessages(context: Context, threadId: Long): List<Message> {
        val messages = ArrayList<Message>()
        val names = HashMap<String, String>()
        try {
            querySms(context, threadId, names, messages)
            queryMms(context, threadId, names, messages)
        } catch (e: SecurityException) {
            Log.w(TAG, "no permission to read the system messages", e)
        }
        messages.sortBy { it.timestamp }
        return messages
    }

    private fun querySms(context: Context, threadId: Long, names: MutableMap<String, String>, messages: MutableList<Message>) {
        val projection = arrayOf(
            Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE,
            Telephony.Sms.READ, Telephony.Sms.SEEN, Telephony.Sms.STATUS, Telephony.Sms.SUBSCRIPTION_ID
        )
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, projection, "${Telephony.Sms.THREAD_ID} = ?",
            arrayOf(threadId.toString()), null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val type = when (cursor.getInt(3)) {
                    Telephony.Sms.MESSAGE_TYPE_INBOX -> Message.TYPE_RECEIVED
                    Telephony.Sms.MESSAGE_TYPE_SENT ->
                        if (cursor.getInt(6) == Telephony.Sms.STATUS_COMPLETE) Message.TYPE_DELIVERED else Message.TYPE_SENT
                    Telephony.Sms.MESSAGE_TYPE_OUTBOX, Telephony.Sms.MESSAGE_TYPE_QUEUED -> Message.TYPE_SENDING
                    Telephony.Sms.MESSAGE_TYPE_FAILED -> Message.TYPE_ERROR
                    else -> continue
                }
                val message = Message()
                message.conversationId = threadId
                message.type = type
                message.data = cursor.getString(1)
                message.timestamp = cursor.getLong(2)
                message.mimeType = MIME_TEXT_PLAIN
                message.read = cursor.getInt(4) == 1
                message.seen = cursor.getInt(5) == 1
                message.simSubscriptionId = cursor.getInt(7)
                message.messageType = "sms"
                if (type == Message.TYPE_RECEIVED) {
                    val address = cursor.getString(0) ?: ""
                    message.fromNumber = address
                    message.from = nameOf(context, address, names)
                }
                messages.add(message)
            }
        }
    }

    private fun queryMms(context: Context, threadId: Long, names: MutableMap<String, String>, messages: MutableList<Message>) {
        val projection = arrayOf(
            Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ,
            Telephony.Mms.SEEN, Telephony.Mms.SUBSCRIPTION_ID
        )
        context.contentResolver.query(
            Telephony.Mms.CONTENT_URI, projection, "${Telephony.Mms.THREAD_ID} = ?",
            arrayOf(threadId.toString()), null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val type = when (cursor.getInt(2)) {
                    Telephony.Mms.MESSAGE_BOX_INBOX -> Message.TYPE_RECEIVED
                    Telephony.Mms.MESSAGE_BOX_SENT -> Message.TYPE_SENT
                    Telephony.Mms.MESSAGE_BOX_OUTBOX -> Message.TYPE_SENDING
                    Telephony.Mms.MESSAGE_BOX_FAILED -> Message.TYPE_ERROR
                    else -> continue
                }
                val mmsId = cursor.getString(0)
                // The MMS date is in seconds.
                val timestamp = cursor.getLong(1) * 1000
                var fromNumber: String? = null
                var from: String? = null
                if (type == Message.TYPE_RECEIVED) {
                    fromNumber = AddressUtils.getFrom(context, mmsId)
                    from = nameOf(context, fromNumber ?: "", names)
                }
                context.contentResolver.query(
                    Uri.parse("content://mms/part"), arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT),
                    "${Telephony.Mms.Part.MSG_ID} = ?", arrayOf(mmsId), null
                )?.use { parts ->
                    while (parts.moveToNext()) {
                        val contentType = parts.getString(1) ?: continue
                        if (contentType == "application/smil") {
                            continue
                        }
                        val message = Message()
                        message.conversationId = threadId
                        message.type = type
                        message.timestamp = timestamp
                        message.read = cursor.getInt(3) == 1
                        message.seen = cursor.getInt(4) == 1
                        message.simSubscriptionId = cursor.getInt(5)
                        message.messageType = "mms"
                        message.fromNumber = fromNumber
                        message.from = from
                        message.mimeType = contentType
                        message.data = if (contentType == MIME_TEXT_PLAIN) parts.getString(2) else "content://mms/part/" + parts.getLong(0)
                        messages.add(message)
                    }
                }
            }
        }
    }

    private fun nameOf(context: Context, address: String, names: MutableMap<String, String>): String {
        return names.getOrPut(address) {
            if (address.isEmpty()) address else findContact(context, address)?.name ?: address
        }
    }
}
