/*
 * Sends scheduled messages whose time has come when this broadcast arrives. onReceive works on a
 * worker thread. It fetches due rows from ContactsDatabase up to a cutoff timestamp. For each row
 * it may first rewrite the app's stored copy via updateScheduledMessage, then deletes the matching
 * "[Scheduled]" placeholder from the system SMS provider via removeScheduledMessage, and finally
 * sends the content through sendSmsMmsDataMessage. The context and mConversationPrefs fields carry
 * per-row state from onReceive into the send step, so onReceive must set them first. Sending and
 * the final removal of the due rows are both handed to the main looper.
 */
package com.zenrilor.messaging.common.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.klinker.android.send_message.Settings
import com.klinker.android.send_message.StripAccents
import com.klinker.android.send_message.Transaction
import com.klinker.android.send_message.Utils
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.view.ComposeView
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.PhoneNumberUtils
import com.zenrilor.personality.WebService
import org.greenrobot.eventbus.EventBus
import java.io.UnsupportedEncodingException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Instance fields are rewritten on every broadcast and every due row, so an instance holds only
 * the values of the last row it handled.
 */
class ScheduledMessageReceiver : BroadcastReceiver() {
    /**
     * Set at the start of onReceive; updateScheduledMessage and sendSmsMmsDataMessage read it and
     * sendSmsMmsDataMessage dereferences it with !!, so onReceive must have run before either is
     * called.
     */
    var context: Context? = null
    var db: ContactsDatabase? = null
    var phoneNumber:String? = null
    /**
     * Rebuilt for each due row's thread; sendSmsMmsDataMessage reads it to decide whether a
     * single-recipient data message gets the incognito type.
     */
    var mConversationPrefs: ConversationPrefsHelper? = null

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // Database reads and the content-provider query run off the main thread; onReceive returns
        // as soon as the thread starts.
        Thread {
            db = ContactsDatabase(context)

            // The same cutoff is used both to fetch due rows and later to remove them, so the
            // removal covers every row fetched here.
            val date = DateFormatter.generateFutureTimestamp(2000)

            // Rows are fetched only for the active user ID.
            val messagePair = db!!.getDrunkMessages(date, db!!.myActiveUserID)
            for (i in 0 until messagePair.size) {
                val type = messagePair[i].type
                phoneNumber = messagePair[i].recipientNumber
                val content = messagePair[i].content
                val threadID = messagePair[i].threadID
                val delayDate = messagePair[i].delay
                val localMessageID = messagePair[i].localMessageId
                mConversationPrefs = ConversationPrefsHelper(
                    context,
                    threadID
                )

                // When the database is synced, the app's own stored copy of the message is
                // rewritten with the final content before sending.
                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    updateScheduledMessage(content, localMessageID)
                }
                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    // With a synced database -1 is passed instead of the local ID; either way the
                    // placeholder is matched in the SMS provider by thread, content and time.
                    removeScheduledMessage(threadID, content, delayDate, -1)
                } else {
                    removeScheduledMessage(threadID, content, delayDate, localMessageID)
                }

                // Recipients are stored as one comma-delimited string; each part becomes one
                // address, so two or more parts lead to the group data type.
                val numbers: Array<String> = PhoneNumberUtils.getNumbersArrayDelimited(phoneNumber, ",")
                // Row type 2 is sent as a data message; any other type goes out as plain SMS.
                sendSmsMmsDataMessage(
                    numbers,
                    content,
                    type == 2, // a data message
                    threadID
                )

            }

            // Remove the drunk messages that were due up to this timestamp.
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 500 ms later on the main looper, behind the sends that the loop already
                // posted to that looper.
                db!!.removeSentDrunkMessages(date)
            }, 500)
        }.start()
    }

    /**
     * Deletes the placeholder SMS shown for a scheduled message. Only the four newest rows of the
     * thread are checked. The first row whose body equals the content plus " [Scheduled] " plus
     * the formatted time is marked read and deleted. If nothing matches, nothing changes.
     */
    private fun removeScheduledMessage(
        threadID: Long,
        content: String,
        delayedAt: String,
        localMessageId: Long
    ) {
        val application = MessagingApp.getApplication()
        val sourceUri = Uri.parse("content://sms")
        val whereClause = "thread_id = ?"
        val contentResolver = application!!.contentResolver
        // The LIMIT is appended to the sort order because this query call takes no separate limit
        // argument.
        val cursor = contentResolver.query(
            sourceUri,
            null /* projection */, whereClause,
            arrayOf(
                threadID.toString()
            ),
            "date DESC LIMIT 4"
        )
        cursor?.use {
            try {
                if (it.moveToFirst()) {
                    do {
                        // With a null projection the columns come in the provider's own order, so
                        // index 0 is read as the row ID and index 12 as the body.
                        val id = cursor.getLong(0)
                        val messageBody = cursor.getString(12)
                        // Example: content "Hi" with delayedAt at a time of 14:05:09 must equal
                        // the body "Hi [Scheduled] 2:05:09 PM".
                        if (messageBody == "$content [Scheduled] ${generateMessageData(delayedAt)}") {
                            val message = Message(application, id)
                            message.markRead()
                            message.delete()
                            // Only the first match is removed, so a second identical placeholder
                            // in the thread stays.
                            break
                        }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                // Errors are only printed; onReceive goes on to send regardless.
                e.printStackTrace()
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * Finds the app's stored copy of a scheduled message and replaces its text with content.
     * Lookup tries the local ID first, then a text search, then a scan of the last ten messages.
     * Each successful update posts sticky list-refresh events, which EventBus keeps for
     * subscribers that register later.
     */
    fun updateScheduledMessage(content: String, localMessageId: Long) {
        var contentWithoutSignature = content
        //we will remove the current signature here
        val settings: Settings = Utils.getDefaultSendSettings(context)!!
        // The signature is stripped only for searching; every update below stores the full
        // content. Example: content "Hi\nSig" with signature "Sig" is searched as "Hi".
        if (settings.getSignature() != null && settings.getSignature()!!.length > 0) {
            val signature = settings.getSignature()!!
            contentWithoutSignature = content.replace("\n$signature", "", false)
        }
        val dataSource = DataSource
        val application = MessagingApp.getApplication()
        val message = dataSource.getMessage(application, localMessageId)
        if (message != null) {
            val messageId = message.id
            val threadId = message.conversationId
            message.data
            dataSource.updateScheduledMessage(application, messageId, content)
            EventBus.getDefault().postSticky(UpdateMessageListEvent(threadId, null))
            EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, null))
        } else {
            //There might be cases when we don't have the localMessageID in database, in this case we will do a search on db for the current content
            var cursor = dataSource.searchMessages(application, contentWithoutSignature)
            // A null or empty search result falls through to scanning the ten most recent
            // messages.
            if (cursor == null || !cursor.moveToFirst()) {
                val lastTenMessages = dataSource.getNumberOfMessages(application, 10)
                for (i in lastTenMessages) {
                    // Stored text has its accents stripped before comparison; the first scheduled
                    // message of type 2 with equal text is updated and the scan stops.
                    val messageData = StripAccents.stripAccents(i.data)
                    // type 2 is a sent message
                    if (messageData == contentWithoutSignature && i.type == 2 && i.isScheduledMessage) {
                        dataSource.updateScheduledMessage(application, i.id, content)
                        EventBus.getDefault()
                            .postSticky(UpdateMessageListEvent(i.conversationId, null))
                        EventBus.getDefault()
                            .postSticky(UpdateConversationListEvent(i.conversationId, null))
                        break
                    }
                }
            } else {
                // Only the first search hit is updated; its ID is read from column 0 and its
                // thread from the conversation_id column.
                val messageId = cursor.getLong(0)
                val threadId = cursor.getLong(cursor.getColumnIndex("conversation_id"))
                cursor.getString(cursor.getColumnIndex("data"))
                dataSource.updateScheduledMessage(application, messageId, content)
                EventBus.getDefault().postSticky(UpdateMessageListEvent(threadId, null))
                EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, null))
            }
            // The cursor is closed in both branches, including the scan branch where it was empty.
            if (cursor != null) closeSilent(cursor)
        }
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" time into the "h:mm:ss a" form used in placeholder bodies,
     * using the device's default locale and time zone; returns null when parsing fails.
     */
    fun generateMessageData(delayedAt: String?): String? {
        val inputDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val outputDateFormat: DateFormat = SimpleDateFormat("h:mm:ss a")
        var date: Date
        var outputText:String? = null
        try {
            date = inputDateFormat.parse(delayedAt)
            outputText = outputDateFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return outputText
    }

    /**
     * Builds a library Message for the recipients, picks its type, checks poll-conversation limits
     * and then posts the send to the main looper. A blocked send shows a toast and returns without
     * sending or refreshing notifications.
     */
    fun sendSmsMmsDataMessage(
        recipients: Array<String>,
        body: String?,
        isDataMessage: Boolean,
        threadId: Long
    ) {
        val sendSettings = SmsHelper.getSendSettings(context)
        val transaction = Transaction(context, sendSettings)

        val message = com.klinker.android.send_message.Message(body, recipients)


        // Type choice, e.g.: data with two recipients gives 3; data with one recipient in an
        // incognito thread gives 4; other data gives 2; non-data gives 0.
        val messageType: Int
        messageType = if (isDataMessage) {
            if (recipients.size > 1) {
                3 // group data message
            } else if (mConversationPrefs != null) {
                if (mConversationPrefs!!.incognitoModeEnabled) {
                    4 // incognito data message
                } else {
                    2 // data message
                }
            } else {
                2 // data message
            }
        } else 0 // plain SMS


        message.type = messageType

        // A single recipient with the +859 prefix gets a follow message
        var followingDM = false
        // A single address with this prefix overrides the type chosen above with 12 and marks the
        // send as needing the follow listener.
        if(message.addresses.size==1){
            val poly_toNumber = message.addresses[0]
            if(poly_toNumber.startsWith("+859")){

                followingDM = true
                message.type = 12

            }
        }

        val pollsDBHelper = PollsDBHelper.getInstance(context)
        val pollDiscussionsItem =
            pollsDBHelper.getPollDiscussionItem(threadId)
        // Checks apply only when this thread has a poll discussion item whose participation type
        // is "creator", ignoring case.
        if (pollDiscussionsItem != null && pollDiscussionsItem.participationType.equals("creator", ignoreCase = true)) {
            val currentAvailableCredits = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE)
            if (!currentAvailableCredits.equals("-", ignoreCase = true)) {
                if (currentAvailableCredits.toDouble() < "0.2".toDouble()) {
                    Console.toastThemed(
                        context!!.getString(R.string.follow_conversation_not_enough_credits),
                        true,
                        Toast.LENGTH_LONG
                    )
                    return
                }
            }
            val status = pollDiscussionsItem.status
            // Status is matched by substring, so any status containing "ended" or "deleted" blocks
            // the send with the same message.
            if (status.contains("ended")) {
                Console.toastThemed(
                    context!!.getString(R.string.conversation_was_ended),
                    true,
                    Toast.LENGTH_LONG
                )
                return
            } else if (pollDiscussionsItem.status.contains("deleted")) {
                Console.toastThemed(
                    context!!.getString(R.string.conversation_was_ended),
                    true,
                    Toast.LENGTH_LONG
                )
                return
            }
        }

        //Send Message
        if (message.toString() != "") {
            // The send is queued on the main looper, so this method goes on to the permission
            // check without waiting for the send.
            Handler(Looper.getMainLooper()).post {
                transaction.sendNewMessage(
                    message,
                    threadId,
                    if(followingDM){
                        // A listener is supplied only for the follow-typed send; other sends pass
                        // null.
                        object : ComposeView.OnFollowMessageSendListener {
                            override fun onFollowSend(messageUri: Long) {
                                // These prefs are keyed by the ID the library passes back, not by
                                // threadId.
                                val mppDBHelper = ConversationPrefsHelper(
                                    context,
                                    messageUri
                                )
                                if (pollDiscussionsItem != null) {
                                    if ("creator".equals(
                                            pollDiscussionsItem.participationType,
                                            ignoreCase = true
                                        )
                                    ) {
                                        // A creator's follow message clears the answered flag,
                                        // which lets the recipient's next follow reply be charged
                                        // again.
                                        mppDBHelper.putBoolean("pref_key_follow_message_answered", false)
                                    } else if ("recipient".equals(
                                            pollDiscussionsItem.participationType,
                                            ignoreCase = true
                                        )
                                    ) {
                                        //charge the value
                                        if (!mppDBHelper.getBoolean(
                                                "pref_key_follow_message_answered",
                                                false
                                            )
                                        ) {
                                            // The flag is set before the charge request, and
                                            // onFailure does nothing. So a recipient is charged at
                                            // most once per reset, even when the request fails.
                                            mppDBHelper.putBoolean("pref_key_follow_message_answered", true)
                                            WebService.chargeForFollowConversation(pollDiscussionsItem.participationType,
                                                object : OptPollingResponseListener {
                                                    override fun onSuccess(response: String) {
                                                        try {
                                                            // After a successful charge the local credit balance
                                                            // is refreshed.
                                                            CFirebaseMessagingService.updateCreditBalance()
                                                        } catch (e: UnsupportedEncodingException) {
                                                            e.printStackTrace()
                                                        }
                                                    }

                                                    override fun onFailure(errLog: String) {

                                                    }
                                                })
                                        }
                                    }
                                }
                            }
                        }
                    }else {
                        null
                    }, null)
            }
        }
        // Check if READ_SMS permission is already available
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // READ_SMS permission is not granted
            Log.d(TAG, "READ_SMS permission not granted, asking for it...")
        } else {
            // READ_SMS permission has been granted
            Log.d(TAG, "READ_SMS permission granted, do your stuff...")
            // Reached only when READ_SMS is granted; otherwise the branch above only logs and
            // requests nothing.
            NotificationManager.update(context)
        }
    }

    companion object {
        private val TAG = ScheduledMessageReceiver::class.java.simpleName

        @JvmField
        var NOTIFICATION_ID = "notification-id"
    }
}
