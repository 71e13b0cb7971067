/*
 * Rewrites a stored disappearing SMS or MMS so its text becomes a timestamped "disappeared"
 * notice. On each broadcast, onReceive takes the static wake lock and queues TaskButlerService
 * work. It then loads the disappearing-message record on a worker thread. When a message URI is
 * known, updateMessage rewrites that message directly. Otherwise removeDisappearingMessage finds
 * the SMS by its body through getSmsMessageId. Both paths send a refresh broadcast, and the record
 * is deleted three seconds later.
 */
package com.zenrilor.messaging.common.receiver

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log

import com.google.android.mms.MMSPart
import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.PduPersister
import com.klinker.android.send_message.BroadcastUtils
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.service.TaskButlerService
import com.zenrilor.messaging.service.WakefulIntentService
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.MessageUtils

import java.util.Locale

class DisappearingMessageReceiver : BroadcastReceiver() {

    private val TAG = DisappearingMessageReceiver::class.java.simpleName
    /**
     * Assigned at the start of onReceive, before the worker thread starts; the private methods
     * dereference it with !! and so depend on that order.
     */
    private var mContext: Context? = null
    var db: ContactsDatabase? = null
    var user: CUser? = null
    var phoneNumber: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        WakefulIntentService.acquireStaticLock(context)
        TaskButlerService.enqueueWork(context, Intent(context, TaskButlerService::class.java))

        mContext = context

        // Database and content-provider calls run off the main thread, where onReceive is invoked.
        Thread(Runnable {
            db = ContactsDatabase(context)
            user = db!!.myActiveUserInfo

            // A missing id extra becomes -1, and that value is still passed to the lookup below.
            val id = intent.getLongExtra("com.zenrilor.messaging.DISAPPEARING_ID", -1)
            // Null when the intent carries no URI string.
            var uri: Uri? = intent.getStringExtra("com.zenrilor.messaging.DISAPPEARING_URI")?.let { Uri.parse(it) }

            val disappearingMessage = db!!.getDisappearingMessageByDmId(id)
            val type = disappearingMessage.type
            phoneNumber = disappearingMessage.recipientNumber
            val content = disappearingMessage.content
            val threadID = disappearingMessage.threadID
            val delay = disappearingMessage.delayMillis
            val isDataMessage = disappearingMessage.isDataMessage

            // A URI from the intent takes precedence; the one stored in the record is used only as
            // a fallback.
            if (uri == null) {
                uri = disappearingMessage.messageUri
            }

            // With a URI the message is updated in place; without one it has to be found by
            // matching its stored body text.
            if (uri != null) {
                updateMessage(uri, isDataMessage)
            } else {
                removeDisappearingMessage(threadID, content, delay, type, isDataMessage)
            }

            // The deletion is posted to the main looper after 3000 ms, so it runs after the
            // synchronous rewrite above has finished.
            Handler(Looper.getMainLooper()).postDelayed({
                db!!.removeSentDisappearingMessage(id)
            }, 3000)
        }).start()
    }

    private fun updateMessage(messageUri: Uri, isDataMessage: Boolean) {
        val values = ContentValues()
        if (isMMS(messageUri)) {
            try {
                val body = PduBody()
                val part = MMSPart()
                part.Name = "text"
                part.MimeType = "text/plain"
                // The notice combines a fixed prefix, the disappeared_message string filled with
                // the current timestamp, and the optional suffix, encoded by toByteArray.
                part.Data = ("\uD83D\uDC7B " + mContext!!.getString(R.string.disappeared_message, DateFormatter.getAdvFeatureTimeStamp()) + if (!isDataMessage) "" else " [Data Messaging]").toByteArray()
                updateTextPart(body, part)
                PduPersister.getPduPersister(mContext).updateParts(messageUri, body, null)
            } catch (e: MmsException) {
                Log.e(TAG, "Failed to load the message: $messageUri", e)
            }

        } else {
            values.put(Telephony.Sms.BODY, "\uD83D\uDC7B " + mContext!!.getString(R.string.disappeared_message, DateFormatter.getAdvFeatureTimeStamp()) + if (!isDataMessage) "" else " [Data Messaging]")
            mContext!!.contentResolver.update(messageUri, values, null, null)
        }

        // so that the update will appear in real time
        BroadcastUtils.sendExplicitBroadcast(mContext, Intent(), "com.klinker.android.send_message.REFRESH")
    }

    fun isMMS(messageUri: Uri?): Boolean {
        return messageUri != null && messageUri.toString().lowercase(Locale.getDefault()).startsWith("content://mms/")
    }

    private fun removeDisappearingMessage(threadID: Long, content: String, delay: Long, type: Int, isDataMessage: Boolean) {
        // If no SMS matches, the id is 0 and the URI is built from 0.
        val messageID = getSmsMessageId(threadID, content, type, isDataMessage, delay)
        val messageUri = MessageUtils.getMessageUriById(messageID)
        val values = ContentValues()
        if (isDataMessage) {
            values.put(Telephony.Sms.BODY, "\uD83D\uDC7B " + mContext!!.getString(R.string.disappeared_message, DateFormatter.getAdvFeatureTimeStamp()) + " [Data Messaging]")
        } else {
            values.put(Telephony.Sms.BODY, "\uD83D\uDC7B " + mContext!!.getString(R.string.disappeared_message, DateFormatter.getAdvFeatureTimeStamp()))
        }
        mContext!!.contentResolver.update(messageUri, values, null, null)

        // so that the update will appear in real time
        BroadcastUtils.sendExplicitBroadcast(mContext, Intent(), "com.klinker.android.send_message.REFRESH")
    }

    interface SmsMessageIdQuery {
        companion object {

            val PROJECTION = arrayOf(Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.BODY, Telephony.Sms.ADDRESS)
        }
    }

    /**
     * Looks up the disappearing SMS with the given content and delay
     *
     * @return the id of the message from the SMS db, or 0 if none was found
     */
    private fun getSmsMessageId(threadID: Long, content: String, type: Int, isDataMessage: Boolean, delayMillis: Long): Long {

        val context = MessagingApp.getApplication().applicationContext
        var ret: Long = 0

        // The body must equal content + " [Disappearing] " + delay, for example "hi [Disappearing]
        // 5000". It is bound as a selection argument, so quotes in the content cannot break the
        // SQL.
        val selectionArgs = arrayOf(content + " [Disappearing] " + delayMillis)

        // A thread id of -1 means the thread is unknown, so that branch searches every thread by
        // type and body only.
        if (threadID != -1L) {
            val sms = context.contentResolver.query(SmsHelper.SMS_CONTENT_PROVIDER, SmsMessageIdQuery.PROJECTION,
                    Telephony.Sms.TYPE + " = " + type + " AND " + Telephony.Sms.BODY + " = ? AND " + Telephony.Sms.THREAD_ID + " = " + threadID,
                    selectionArgs, "date desc LIMIT 10")

            // Results are sorted newest first, so the most recent matching row supplies the id.
            // LIMIT 10 rides on the sort-order string.
            if (sms != null && sms.count > 0 && sms.moveToNext()) {
                ret = sms.getLong(sms.getColumnIndex(Telephony.Sms._ID))
            }
            sms?.close()
        } else {
            val sms = context.contentResolver.query(SmsHelper.SMS_CONTENT_PROVIDER, SmsMessageIdQuery.PROJECTION,
                    Telephony.Sms.TYPE + " = " + type + " AND " + Telephony.Sms.BODY + " = ?",
                    selectionArgs, "date desc LIMIT 10")

            if (sms != null && sms.count > 0 && sms.moveToNext()) {
                ret = sms.getLong(sms.getColumnIndex(Telephony.Sms._ID))
            }
            sms?.close()
        }

        return ret
    }

    companion object {
        /**
         * Wraps an MMSPart as a PduPart, appends it to the body and returns the number of data
         * bytes.
         */
        fun updateTextPart(pb: PduBody, p: MMSPart): Int {
            val name = p.Name

            val part = PduPart()
            // Only text MIME types get a charset, because binary parts have none.
            if (p.MimeType.startsWith("text")) {
                // UTF-8 matches the default encoding of toByteArray.
                part.setCharset(CharacterSets.UTF_8)
            }
            part.setContentType(p.MimeType.toByteArray())

            part.setContentLocation(name.toByteArray())
            var contentId = name
            // The content id is the name minus its last extension: "image.jpg" becomes "image",
            // "a.b.c" becomes "a.b", and "text" stays "text".
            val dot = contentId.lastIndexOf(".")
            if (dot != -1) {
                contentId = contentId.substring(0, dot)
            }
            part.setContentId(contentId.toByteArray())

            part.setData(p.Data)
            pb.addPart(part)

            return part.getData().size
        }
    }
}
