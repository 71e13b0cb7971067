/*
 * Handles a broadcast that carries the id of a stored confirmed-message record. For a
 * one-recipient thread, it reports that record's id to the confirm-fail endpoint, and when the
 * server answers with a Success state it resends the matching local SMS or MMS through the
 * send_message Transaction library. Work moves from a new thread to the application executor and
 * then to the main looper, which starts each send and deletes the stored record half a second
 * after scheduling. The Context from onReceive is kept in a field that sendSMSNotDefault reads, so
 * onReceive must run first. After a send is posted, either a recent matching text entry gets its
 * type updated and a sticky refresh event goes out, or a new row is inserted.
 */
package com.zenrilor.messaging.common.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import com.google.android.mms.ContentType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.klinker.android.send_message.Transaction
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.api.QuickCommonAPIs
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.CConfirmedMessage
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.messaging.utils.MessageUtils
import cz.msebera.android.httpclient.Header
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/**
 * Each broadcast fills the two fields below from a background thread, and code on other threads
 * reads them later.
 */
class ConfirmedMessageReceiver : BroadcastReceiver() {

    /**
     * This is set inside onReceive's thread and read by sendSMSNotDefault on the executor; while
     * it is null, the !! reads there throw.
     */
    private var context: Context? = null
    /**
     * A new database is opened for each broadcast and kept, so that the delayed removal on the
     * main looper uses the same instance.
     */
    private var db: ContactsDatabase? = null

    /**
     * onReceive returns at once, and all the work runs on a new Thread. As a result, the first
     * updateErrorMessage call sees a non-main looper and picks the synchronous client.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val thread = Runnable {
            this@ConfirmedMessageReceiver.context = context
            // A value of -1 means the extra was missing, and the check below rejects it.
            val messageId = intent.getLongExtra(CONFIRM_MESSAGE_ID, -1)
            db = ContactsDatabase(context)
            val confirmedMessage = db!!.getConfirmedMessage(messageId)

            // Both a real id and a record with a non-zero mID are needed. Otherwise nothing is
            // sent and the record is not removed.
            if (messageId != -1L && confirmedMessage.getmID() != 0L) {
                val content = confirmedMessage.content
                val threadId = confirmedMessage.threadID
                val localMessageId = confirmedMessage.localMessageId
                val mID = confirmedMessage.getmID()

                val conversation = Conversation.get(context, threadId, false)
                val numbers = conversation.recipients.numbers
                val maxRetries = 2
                // The count is held in a one-element array so the listener can increase it across
                // its own re-calls.
                val counter = intArrayOf(0)
                // Only one-recipient conversations are resent. For group threads, the stored
                // record is still removed below.
                if (numbers.size == 1) {
                    updateErrorMessage(mID, object : IAPIResponseListener {
                        override fun onSuccess(response: String) {
                            // This runs only when the server state is exactly Success. A Fail
                            // state, a parse error or a transport error go to onFailure, and any
                            // other state calls neither callback.
                            sendSMSNotDefault(
                                confirmedMessage,
                                numbers,
                                content,
                                threadId,
                                localMessageId
                            )
                        }

                        override fun onFailure(response: String) {
                            // Retry if necessary
                            if (maxRetries >= counter[0]) {
                                // The check maxRetries >= counter allows re-calls at counts 0, 1
                                // and 2, so one broadcast makes at most four requests. The same
                                // listener object is passed each time, so it keeps the counter.
                                counter[0] = counter[0] + 1
                                updateErrorMessage(mID, this)
                            }
                        }

                        // updateErrorMessage never calls the list or progress callbacks, so they
                        // are left empty.
                        override fun onSuccess(response: String, contactList: List<String>) {
                        }

                        override fun onProgress(bytesWritten: Long, totalSize: Long) {
                        }
                    })
                }

                // delay 0,5s
                Handler(Looper.getMainLooper()).postDelayed({
                    //remove message after update can delete it
                    db!!.removeConfirmedMessage(messageId)
                }, 500)
            }
        }
        // The removal is scheduled after updateErrorMessage returns, and it is not tied to the
        // listener, retries or the send.
        Thread(thread).start()
    }

    /**
     * This reports whether a recent text entry already holds this body. Example: body "  see you
     * at 5 " and stored data "see you" give true, because the trimmed data is found inside the
     * trimmed body.
     */
    private fun alreadyInDatabase(
        messages: List<com.zenrilor.messaging.database.model.Message>,
        body: String
    ): Boolean {
        var alreadyExist = false
        // An empty list gives false without scanning.
        if (messages.isNotEmpty()) {
            // Trimming here drops every character up to and including the space character. The !!
            // throws if a text/plain entry has null data; other mime types are skipped before data
            // is read.
            alreadyExist = messages.any { message ->
                message.mimeType == MimeType.TEXT_PLAIN && body.trim { it <= ' ' }
                    .contains(message.data!!.trim { it <= ' ' })
            }
        }
        return alreadyExist
    }

    /**
     * This posts the message id and the active user's credentials to the confirm-fail endpoint,
     * then maps the reply onto the listener.
     */
    private fun updateErrorMessage(msgID: Long, iapiResponseListener: IAPIResponseListener) {
        val application: MessagingApp = MessagingApp.getApplication()
        val user = ContactsDatabase(application).myActiveUserInfo
        // Off the main thread it uses the sync client from CACompatActivity; on the main thread it
        // uses the async one.
        val httpClient: AsyncHttpClient = if (Looper.myLooper() != Looper.getMainLooper()) CACompatActivity.getSyncHttpClient2() else CACompatActivity.getAsyncHttpClient2()

        val params = RequestParams()
        params.put("msgID", msgID)
        params.put("userID", user.userID)
        params.put("apiKey", user.apiKey)
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put(
            QuickCommonAPIs.ENCRYPTED_USER_ID,
            CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
        )

        httpClient.post(QuickCommonAPIs.CONFIRM_FAIL_MESSAGE_URL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, header: Array<Header>, responseByte: ByteArray) {
                try {
                    val response = JSONObject(String(responseByte, StandardCharsets.UTF_8))
                    val state = response.getString("state")
                    // These three reads throw away their values, but they throw JSONException when
                    // a key is missing or has the wrong type. The catch below then treats such a
                    // reply as a failure.
                    response.getString("message")
                    response.getString("data")
                    response.getInt("errorCode")
                    // Only the exact strings Success and Fail are mapped. Any other state leaves
                    // the listener uncalled, so neither a resend nor a retry follows.
                    if (state == "Success") {
                        iapiResponseListener.onSuccess("")
                    } else if (state == "Fail") {
                        iapiResponseListener.onFailure("")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()

                    FirebaseCrashlytics.getInstance().recordException(e)
                    // The listener receives the exception's class name, and that goes down the
                    // same retry path as a Fail state.
                    iapiResponseListener.onFailure(e.javaClass.toString())
                }
            }

            override fun onFailure(
                statusCode: Int,
                header: Array<Header>?,
                responseByte: ByteArray?,
                error: Throwable?
            ) {
                val errorUtils = ApiErrorUtils()
                // The message stays null when no Throwable is supplied.
                var message: String? = null
                if (error != null) {
                    message = errorUtils.getErrorMessage(error, statusCode)
                }
                iapiResponseListener.onFailure(message)
            }
        })
    }

    /**
     * This rebuilds the local message identified by messageId as a send_message Message and hands
     * it to a Transaction; cm only decides whether media parts are copied. Addresses are stripped
     * of separators in place, so the caller's array is changed.
     */
    fun sendSMSNotDefault(
        cm: CConfirmedMessage,
        addresses: Array<String>,
        body: String?,
        threadId: Long,
        messageId: Long
    ) {
        MessagingApp.getApplication().mExecutor.execute {
            // The stored local message, not cm, decides between the MMS and SMS branches.
            val messageDB = Message(context, messageId)
            // check if sending an MMS or SMS
            if (messageDB.isMms) {
                for (i in addresses.indices) {
                    addresses[i] = PhoneNumberUtils.stripSeparators(addresses[i])
                }
                val message = com.klinker.android.send_message.Message(body, addresses)
                // Parts are copied only when the confirmed record lists at least one. Otherwise
                // the MMS carries only the body text.
                if (cm.parts != null && cm.parts.size > 0) {
                    val partURI = Uri.parse("content://mms/part")
                    // This selects every part row that belongs to message messageId, reading each
                    // row's id and content type.
                    val cursor = context!!.contentResolver.query(
                        partURI,
                        arrayOf("_id", "ct"),
                        "mid = $messageId",
                        null,
                        null
                    )
                    if (cursor != null && cursor.moveToFirst()) {
                        val parts = mutableListOf<com.klinker.android.send_message.Message.Part>()
                        do {
                            val partType = cursor.getString(1)
                            // Only image, audio and video parts are attached as binary data.
                            if (ContentType.isSupportedImageType(partType) ||
                                ContentType.isSupportedAudioType(partType) ||
                                ContentType.isSupportedVideoType(partType)
                            ) {
                                val partId = cursor.getString(0)
                                val partContentUri =
                                    Uri.withAppendedPath(partURI, partId)

                                val partContent =
                                    ContentUtils.getContentFromUri(partContentUri)
                                // A part that runs out of memory or fails to read is skipped, and
                                // the remaining parts are still added.
                                try {
                                    val binary = partContent.data
                                    val part = com.klinker.android.send_message.Message.Part(
                                        binary,
                                        partContent.type,
                                        partContent.displayName,
                                        partContentUri
                                    )
                                    parts.add(part)
                                } catch (error: OutOfMemoryError) {
                                    error.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        } while (cursor.moveToNext())
                        // This is reached only when the cursor had a first row. The list can still
                        // be empty if no row had a supported media type.
                        message.addParts(parts)
                    }
                    // The cursor is closed even when the query returned no rows.
                    cursor?.close()
                }
                val mmsUri = MessageUtils.getMMSMessageUriById(messageId)
                // Type 0 and the update URI tie the send to the existing MMS row for messageId.
                message.type = 0
                message.setUpdateMessageUri(true)
                message.setMessageUriToUpdate(mmsUri)
                //Send message
                Handler(Looper.getMainLooper()).post(
                    Runnable {
                        // The transaction is built and started on the main looper. The post
                        // returns at once, so the lookup below can run before sending begins.
                        val transaction = Transaction(
                            context,
                            SmsHelper.getSendSettings(context)
                        )
                        transaction.sendNewMessage(message, threadId, null, null)
                    }
                )
                // This asks for stored messages with a count of 20, to find a text entry that
                // already matches the body.
                val storedMessages = DataSource.getNumberOfMessages(
                    context!!,
                    20
                )
                // body must be non-null here, or the !! throws.
                if (alreadyInDatabase(storedMessages, body!!)) {
                    // This uses the same predicate and the same list as alreadyInDatabase, so
                    // first always finds an entry once that check has passed.
                    val update = storedMessages.first { message ->
                        message.mimeType == MimeType.TEXT_PLAIN && body.trim { it <= ' ' }
                            .contains(message.data!!.trim { it <= ' ' })
                    }
                    // The matched row is given type 2 and kind mms. A sticky event follows, which
                    // EventBus also delivers to subscribers that register after it is posted.
                    DataSource.updateMessageType(
                        context!!,
                        update.id,
                        2,
                        "mms"
                    )

                    // Update update type message in database then refresh Ui
                    EventBus.getDefault().postSticky(
                        UpdateMessageListEvent(
                            threadId,
                            null,
                            2
                        )
                    )
                } else {
                    // When nothing matches, a new row is inserted for the thread from the built
                    // message.
                    SmsMmsUtils.insertMessage(context!!, message, threadId)
                }
            } else {
                // The SMS branch mirrors the MMS one, without part copying and with the SMS URI.
                for (i in addresses.indices) {
                    addresses[i] = PhoneNumberUtils.stripSeparators(addresses[i])
                }
                val message = com.klinker.android.send_message.Message(body, addresses)
                val smsUri = MessageUtils.getMessageUriById(messageId)

                message.type = 0
                message.setUpdateMessageUri(true)
                message.setMessageUriToUpdate(smsUri)
                // Send message
                Handler(Looper.getMainLooper()).post(
                    Runnable {
                        val transaction = Transaction(
                            context,
                            SmsHelper.getSendSettings(context)
                        )
                        // As in the MMS branch, the send only starts once the main looper runs
                        // this post.
                        transaction.sendNewMessage(message, threadId, null, null)
                    }
                )

                val storedMessagesSMS = DataSource.getNumberOfMessages(
                    context!!,
                    20
                )
                if (alreadyInDatabase(storedMessagesSMS, body!!)) {
                    val update = storedMessagesSMS.first { message ->
                        message.mimeType == MimeType.TEXT_PLAIN && body.trim { it <= ' ' }
                            .contains(message.data!!.trim { it <= ' ' })
                    }
                    // The matched row is given type 2 and kind sms, and the same sticky refresh
                    // event follows.
                    DataSource.updateMessageType(
                        context!!,
                        update.id,
                        2,
                        "sms"
                    )

                    // Update update type message in database then refresh Ui
                    EventBus.getDefault().postSticky(
                        UpdateMessageListEvent(
                            threadId,
                            null,
                            2
                        )
                    )
                } else {
                    // When no recent text entry matches, a new row is inserted instead.
                    SmsMmsUtils.insertMessage(context!!, message, threadId)
                }
            }
        }
    }

    companion object {
        /**
         * This is the intent extra key for the confirmed-message id that onReceive reads, with -1
         * as the default.
         */
        @JvmField
        var CONFIRM_MESSAGE_ID = "confirm-message-id"

        /**
         * Five minutes in milliseconds: 5 × 60 × 1000 = 300000, stored as an Int.
         */
        @JvmField
        var CONFIRM_MAX_MILISECONDS = TimeUnit.MINUTES.toMillis(5).toInt()
    }
}
