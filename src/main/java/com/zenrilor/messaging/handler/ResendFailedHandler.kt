package com.zenrilor.messaging.handler

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import org.greenrobot.eventbus.EventBus
import java.io.IOException

/**
 * Sends again, thread by thread, the messages that failed to send: the failed SMS and MMS of each
 * thread are read from the system store, removed there and sent anew through android-smsmms,
 * which stores the new copies itself. When the local database is synced, its failed rows of the
 * thread are replaced by rows in the sending state. Runs on the caller's thread.
 */
class ResendFailedHandler(private val context: Context) {

    companion object {
        private const val TAG = "ResendFailedHandler"

        /**
         * The id of the "message not sent" notification.
         */
        private const val FAILED_NOTIFICATION_ID = 4695

        /**
         * MMS address type of a recipient ("To").
         */
        private const val ADDRESS_TYPE_TO = 151
    }

    fun resendFailed(intent: Intent?) {
        // Without the "threads_id" long array there is nothing to resend.
        val threadIds = intent?.extras?.getLongArray("threads_id") ?: return
        val transaction = Transaction(context, SmsHelper.getSendSettings(context))

        for (threadId in threadIds) {
            val messages = try {
                readFailedSms(threadId) + readFailedMms(threadId)
            } catch (e: SecurityException) {
                // The failed messages could not be read, so they are kept as they are.
                continue
            }
            // The old copies go first, so a new copy that fails quickly is not deleted with them.
            SmsHelper.deleteFailedMessagesImp(context, threadId)
            val synced = CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)
            if (synced) {
                DataSource.deleteFailedMessage(context, threadId)
            }

            for (message in messages) {
                transaction.sendNewMessage(message, threadId, null, null)
                if (synced && !TextUtils.isEmpty(message.text)) {
                    storeSending(threadId, message)
                }
            }
        }

        // Notifications are refreshed only when READ_SMS is granted, as for deleting.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_SMS permission not granted, asking for it...")
        } else {
            NotificationManager.update(context)
            NotificationManager.dismiss(context, FAILED_NOTIFICATION_ID)
        }
    }

    private fun readFailedSms(threadId: Long): List<Message> {
        val messages = ArrayList<Message>()
        try {
            context.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY),
                "${Telephony.Sms.THREAD_ID} = ? AND ${Telephony.Sms.TYPE} = ${Telephony.Sms.MESSAGE_TYPE_FAILED}",
                arrayOf(threadId.toString()), "${Telephony.Sms.DATE} ASC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val address = cursor.getString(0) ?: continue
                    messages.add(Message(cursor.getString(1) ?: "", address))
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot read the failed SMS of thread $threadId", e)
            throw e
        }
        return messages
    }

    /**
     * Each failed MMS is rebuilt from its recipients and parts: text parts become the text, the
     * others (the SMIL layout left out) are attached with their content type.
     */
    private fun readFailedMms(threadId: Long): List<Message> {
        val messages = ArrayList<Message>()
        try {
            context.contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                arrayOf(Telephony.Mms._ID, Telephony.Mms.SUBJECT),
                "${Telephony.Mms.THREAD_ID} = ? AND ${Telephony.Mms.MESSAGE_BOX} = ${Telephony.Mms.MESSAGE_BOX_FAILED}",
                arrayOf(threadId.toString()), "${Telephony.Mms.DATE} ASC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val mmsId = cursor.getString(0)
                    val addresses = readMmsRecipients(mmsId)
                    if (addresses.isEmpty()) {
                        continue
                    }
                    val message = Message("", addresses.toTypedArray())
                    cursor.getString(1)?.let { message.setSubject(it) }
                    readMmsParts(mmsId, message)
                    messages.add(message)
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot read the failed MMS of thread $threadId", e)
            throw e
        }
        return messages
    }

    private fun readMmsRecipients(mmsId: String): List<String> {
        val addresses = ArrayList<String>()
        val uri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(mmsId).appendPath("addr").build()
        context.contentResolver.query(
            uri, arrayOf(Telephony.Mms.Addr.ADDRESS),
            "${Telephony.Mms.Addr.TYPE} = $ADDRESS_TYPE_TO", null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                cursor.getString(0)?.let { addresses.add(it) }
            }
        }
        return addresses
    }

    private fun readMmsParts(mmsId: String, message: Message) {
        val text = StringBuilder()
        context.contentResolver.query(
            Uri.parse("content://mms/part"),
            arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT),
            "${Telephony.Mms.Part.MSG_ID} = ?", arrayOf(mmsId), null
        )?.use { parts ->
            while (parts.moveToNext()) {
                val contentType = parts.getString(1) ?: continue
                when {
                    contentType == "application/smil" -> Unit
                    contentType == "text/plain" -> parts.getString(2)?.let { text.append(it) }
                    else -> {
                        val partUri = Uri.parse("content://mms/part/" + parts.getLong(0))
                        try {
                            context.contentResolver.openInputStream(partUri)?.use {
                                message.addMedia(it.readBytes(), contentType)
                            }
                        } catch (e: IOException) {
                            Log.w(TAG, "Cannot read part $partUri of MMS $mmsId", e)
                        }
                    }
                }
            }
        }
        message.setText(text.toString())
    }

    /**
     * Mirrors a resent message into the app's database in the sending state and tells the open
     * lists, as a reply sent from the popup is stored.
     */
    private fun storeSending(threadId: Long, message: Message) {
        val row = com.zenrilor.messaging.database.model.Message()
        row.conversationId = threadId
        row.type = com.zenrilor.messaging.database.model.Message.TYPE_SENDING
        row.data = message.text
        row.mimeType = "text/plain"
        row.timestamp = System.currentTimeMillis()
        row.read = true
        row.seen = true
        DataSource.insertMessageUpdateOrCreateConvo(context, row, threadId, TextUtils.join(", ", message.addresses))
        EventBus.getDefault().postSticky(UpdateMessageListEvent(threadId, message.text,
            com.zenrilor.messaging.database.model.Message.TYPE_SENT))
        EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, message.text, true))
    }
}
