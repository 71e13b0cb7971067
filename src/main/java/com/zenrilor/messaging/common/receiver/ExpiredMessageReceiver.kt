/*
 * Rewrites an expiring message when its alarm broadcast arrives, replacing the body with an
 * hourglass, an exploded-message notice and a timestamp, then asks the messaging library to
 * refresh. onReceive takes a wake lock, queues TaskButlerService work and starts a background
 * thread that loads the explode record from ContactsDatabase. If the intent carries a message URI,
 * updateMessage rewrites that message as MMS or SMS. Otherwise removeExplodeMessage finds the SMS
 * by its stored body and rewrites it. Three seconds later the record is deleted on the main
 * thread.
 */
package com.zenrilor.messaging.common.receiver

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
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

class ExpiredMessageReceiver : BroadcastReceiver() {
    private val TAG = ExpiredMessageReceiver::class.java.simpleName
    /**
     * Set only in onReceive. updateMessage, isMMS and removeExplodeMessage dereference it with !!,
     * so calling them first throws.
     */
    private var mContext: Context? = null
    var db: ContactsDatabase? = null
    var user: CUser? = null
    var phoneNumber: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        WakefulIntentService.acquireStaticLock(context)
        TaskButlerService.enqueueWork(context, Intent(context, TaskButlerService::class.java))
        mContext = context

        object : Thread() {
            override fun run() {
                db = ContactsDatabase(context)
                user = db!!.myActiveUserInfo
                // Becomes -1 when the extra is absent.
                val explodeId = intent.getLongExtra("com.zenrilor.messaging.EXPLODE_ID", -1)

                val explodeUriFromSender = Uri.parse(intent.getStringExtra("com.zenrilor.messaging.EXPLODE_URI"))
                // An empty URI string counts as no URI, which sends the work to the body-matching
                // lookup instead.
                val messageUri = if (explodeUriFromSender.toString() == "") null else explodeUriFromSender
                var type: Int
                var content: String
                var threadId: Long
                var delay: Long

                val explodeMessage = db!!.getExplodeMessage(explodeId)
                type = explodeMessage.type
                phoneNumber = explodeMessage.recipientNumber
                content = explodeMessage.content
                threadId = explodeMessage.threadID
                delay = explodeMessage.delayMillis
                val isDataMessageUser = explodeMessage.isDataMessage

                // With a known URI the message is rewritten directly; without one, threadId,
                // content, delay and type locate it in the SMS provider.
                if (null != messageUri) {
                    updateMessage(messageUri, isDataMessageUser)
                } else {
                    removeExplodeMessage(threadId, content, delay, type, isDataMessageUser)
                }
                // The delete is posted only after the synchronous rewrite above returns, so the
                // record outlives the rewrite by 3000 ms.
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        db!!.removeSentExplodeMessage(explodeId)
                    }
                }, 3000)

            }
        }.start()
    }

    fun updateMessage(messageUri: Uri, showDataMessage: Boolean) {
        val contentValues = ContentValues()
        // The choice rests on the provider's MIME type for the URI, not on the stored record type.
        if (isMMS(messageUri)) {
            try {
                val pb = PduBody()
                var part: MMSPart
                part = MMSPart()
                part.Name = "text"
                part.MimeType = "text/plain"
                // With showDataMessage true the text is the hourglass, the notice with the
                // timestamp, then " [Data Messaging]"; false drops the suffix.
                part.Data = ("%s%s".format(
                        "\u231B " + mContext!!.getString(R.string.exploded_message, DateFormatter.getAdvFeatureTimeStamp()),
                        if (showDataMessage) " [Data Messaging]" else ""
                )).toByteArray()
                updateTextPart(pb, part)

                // The body holds only the one text part built above.
                PduPersister.getPduPersister(mContext).updateParts(messageUri, pb, null)
            } catch (e: MmsException) {
                // Only MmsException is caught; the refresh broadcast below is still sent.
                Log.e(TAG, "Failed to load the message: $messageUri", e)
            }
        } else {
            contentValues.put("body", "%s%s".format(
                    "\u231B " + mContext!!.getString(R.string.exploded_message, DateFormatter.getAdvFeatureTimeStamp()),
                    if (showDataMessage) " [Data Messaging]" else "")
            )
            mContext!!.contentResolver.update(messageUri, contentValues, null, null)
        }
        // Both branches end here, so the refresh follows an SMS update or an MMS attempt alike.
        BroadcastUtils.sendExplicitBroadcast(mContext, Intent(), "com.klinker.android.send_message.REFRESH")
    }

    fun isMMS(messageUri: Uri): Boolean {
        // A null type fails the !! assertion; any type containing "mms" counts as MMS.
        val mimeType = mContext!!.contentResolver.getType(messageUri)!!
        return mimeType.contains("mms")
    }

    fun removeExplodeMessage(threadId: Long, content: String, delay: Long, type: Int, showDataMessage: Boolean) {

        // When no row matches, getSmsMessageId returns 0.
        val messageId = getSmsMessageId(threadId, content, type, showDataMessage, delay)
        val messageUri = MessageUtils.getMessageUriById(messageId)

        val contentValues = ContentValues()
        // Produces the same text as the SMS branch of updateMessage.
        if (showDataMessage)
            contentValues.put("body", "\u231B " + mContext!!.getString(R.string.exploded_message, DateFormatter.getAdvFeatureTimeStamp()) + " [Data Messaging]")
        else
            contentValues.put("body", "\u231B " + mContext!!.getString(R.string.exploded_message, DateFormatter.getAdvFeatureTimeStamp()))

        mContext!!.contentResolver.update(messageUri, contentValues, null, null)

        BroadcastUtils.sendExplicitBroadcast(mContext, Intent(), "com.klinker.android.send_message.REFRESH")
    }

    /**
     * Only _id is read from these columns.
     */
    private interface SmsMessageIdQuery {
        companion object {
            val PROJECTION = arrayOf(
                    "_id", "thread_id",
                    "body", "address")
        }
    }

    private fun getSmsMessageId(threadId: Long, content: String, type: Int, showDataMessage: Boolean, delay: Long): Long {
        val application = MessagingApp.getApplication()
        val context = application.applicationContext
        ContactsDatabase(context)

        // Expiring messages are stored with an expiry marker appended to the body
        val selectionArgs = arrayOf(content + " [Expire] " + delay)

        var messageId = 0L
        // A threadId of -1 drops the thread filter and searches every thread for the type and
        // body.
        if (threadId != -1L) {
            context.contentResolver.query(
                    SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION,
                    "type = " + type + " AND body = ?" +
                            " AND thread_id = " + threadId,
                    selectionArgs, "date desc LIMIT 10")?.let {
                // Rows are sorted newest first and only the first is used, so among duplicate
                // bodies the latest message wins. A null cursor or no rows leaves 0.
                if (it.count > 0 && it.moveToNext())
                    messageId = it.getLong(it.getColumnIndex("_id"))
                it.close()
            }
        } else {
            context.contentResolver.query(
                    SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION,
                    "type = " + type + " AND body = ?",
                    selectionArgs, "date desc LIMIT 10")?.let {
                if (it.count > 0 && it.moveToNext())
                    messageId = it.getLong(it.getColumnIndex("_id"))
                it.close()
            }
        }
        return messageId
    }

    companion object {
        /**
         * Wraps an MMSPart as a PduPart, adds it to pb and returns its data length in bytes. Parts
         * whose MIME type starts with "text" get UTF-8, and the name serves as content location.
         */
        @JvmStatic
        fun updateTextPart(pb: PduBody, p: MMSPart): Int {
            var fileName = p.Name
            val part = PduPart()
            if (p.MimeType.startsWith("text")) {
                part.charset = CharacterSets.UTF_8
            }
            part.contentType = p.MimeType.toByteArray()
            part.contentLocation = fileName.toByteArray()
            // The content id is the name without its last extension: "photo.jpg" gives "photo",
            // and "text" stays "text".
            var index = fileName.lastIndexOf(".")
            val contentId = if (index == -1) fileName else fileName.substring(0, index)
            part.contentId = contentId.toByteArray()
            part.data = p.Data
            pb.addPart(part)
            return part.data.size
        }
    }
}
