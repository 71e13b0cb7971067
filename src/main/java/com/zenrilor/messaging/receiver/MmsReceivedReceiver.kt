package com.zenrilor.messaging.receiver

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Telephony
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ContactUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.service.UnreadBadgeService
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.utils.AddressUtils
import org.greenrobot.eventbus.EventBus

/**
 * Told by android-smsmms when an MMS has been downloaded into the system store. The message is
 * copied into the app's database (when synced) and notified, or, for a sender blocked in
 * advance, blocked and marked seen instead.
 */
class MmsReceivedReceiver : com.klinker.android.send_message.MmsReceivedReceiver() {

    override fun onMessageReceived(context: Context, messageUri: Uri) {
        val threadId = context.contentResolver.query(
            messageUri, arrayOf(Telephony.Mms.THREAD_ID), null, null, null
        )?.use { if (it.moveToFirst()) it.getLong(0) else -1L } ?: -1L
        if (threadId == -1L) {
            Log.w(TAG, "Received MMS $messageUri not found in the store")
            return
        }

        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            context.contentResolver.query(messageUri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    handleMms(context, messageUri, cursor, threadId, false)
                }
            }
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val address = AddressUtils.getFrom(context, messageUri)
        if (address != null && BlockedConversationHelper.isFutureBlocked(prefs, address)) {
            // As for SMS, a block in advance is used once: the sender leaves the list and the
            // conversation is blocked from now on.
            BlockedConversationHelper.unblockFutureConversation(prefs, address)
            BlockedConversationHelper.blockConversation(prefs, threadId)
            markSeen(context, messageUri)
            BlockedConversationHelper.FutureBlockedConversationObservable.getInstance()
                .futureBlockedConversationReceived()
        } else if (prefs.getBoolean("pref_key_notifications", true)
            && !BlockedConversationHelper.getBlockedConversationIds(prefs).contains(threadId)
        ) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED
            ) {
                NotificationManager.create(context, threadId)
            }
        } else {
            markSeen(context, messageUri)
        }
        UnreadBadgeService.update(context)
    }

    override fun onError(context: Context, error: String) {
        Log.e(TAG, "MMS download failed: $error")
    }

    private fun markSeen(context: Context, messageUri: Uri) {
        val values = ContentValues(1)
        values.put(Telephony.Mms.SEEN, 1)
        try {
            context.contentResolver.update(messageUri, values, null, null)
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot mark $messageUri seen", e)
        }
    }

    companion object {
        private const val TAG = "MmsReceivedReceiver"
        private const val MIME_TEXT_PLAIN = "text/plain"
        private const val MIME_SMIL = "application/smil"

        /**
         * Copies a received MMS into the app's database: one row per part (the SMIL layout part
         * left out), text parts with their text and media parts with their content://mms/part
         * URI, the way the database sync stores MMS. cursor is positioned on the MMS's row of the
         * system store (any projection holding _id, date, read and seen). isDataMessage marks
         * the rows as coming through the data messaging server rather than the carrier. Nothing
         * is notified here. Call it off the main thread.
         */
        @JvmStatic
        fun handleMms(context: Context, messageUri: Uri, cursor: Cursor, threadId: Long, isDataMessage: Boolean) {
            val mmsId = columnString(cursor, Telephony.Mms._ID) ?: messageUri.lastPathSegment ?: return
            // The MMS date is in seconds.
            val timestamp = (columnLong(cursor, Telephony.Mms.DATE) ?: System.currentTimeMillis() / 1000) * 1000
            val read = columnLong(cursor, Telephony.Mms.READ) == 1L
            val seen = columnLong(cursor, Telephony.Mms.SEEN) == 1L
            val subscriptionId = columnLong(cursor, Telephony.Mms.SUBSCRIPTION_ID)?.toInt() ?: -1
            val fromNumber = AddressUtils.getFrom(context, mmsId)
            val from = if (fromNumber.isNullOrEmpty()) fromNumber else ContactUtils.findContactNames(fromNumber, context)

            var snippet: String? = null
            context.contentResolver.query(
                Uri.parse("content://mms/part"),
                arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT),
                "${Telephony.Mms.Part.MSG_ID} = ?", arrayOf(mmsId), null
            )?.use { parts ->
                while (parts.moveToNext()) {
                    val contentType = parts.getString(1) ?: continue
                    if (contentType == MIME_SMIL) {
                        continue
                    }
                    val message = Message()
                    message.conversationId = threadId
                    message.type = Message.TYPE_RECEIVED
                    message.timestamp = timestamp
                    message.read = read
                    message.seen = seen
                    message.simSubscriptionId = subscriptionId
                    message.messageType = if (isDataMessage) "rcs" else "mms"
                    message.fromNumber = fromNumber
                    message.from = from
                    message.mimeType = contentType
                    message.data = if (contentType == MIME_TEXT_PLAIN) {
                        parts.getString(2) ?: ""
                    } else {
                        "content://mms/part/" + parts.getLong(0)
                    }
                    message.streamCards = ""
                    message.sentDeviceId = -1
                    DataSource.insertMessageUpdateOrCreateConvo(context, message, threadId, fromNumber ?: "")
                    if (contentType == MIME_TEXT_PLAIN) {
                        snippet = message.data
                    }
                }
            }

            EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, snippet, read))
            EventBus.getDefault().postSticky(UpdateMessageListEvent(threadId, snippet, Message.TYPE_RECEIVED))
        }

        private fun columnString(cursor: Cursor, column: String): String? {
            val index = cursor.getColumnIndex(column)
            return if (index == -1 || cursor.isNull(index)) null else cursor.getString(index)
        }

        private fun columnLong(cursor: Cursor, column: String): Long? {
            val index = cursor.getColumnIndex(column)
            return if (index == -1 || cursor.isNull(index)) null else cursor.getLong(index)
        }
    }
}
