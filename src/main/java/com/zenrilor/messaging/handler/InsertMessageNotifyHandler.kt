/*
 * Stores one received SMS and runs the follow-up work. insertAndNotify reads the extras and, when
 * the app database is synced, first records the message through insertSms. It then writes the
 * message to the system inbox via SmsHelper. The inbox Uri drives expiry or disappearing
 * bookkeeping, blocking, the notification, screen wake, incognito copies and the stats upload.
 * insertSms's result steers the rest: -2 stops before the inbox write, -1 writes to the inbox but
 * skips the notification, and any other value allows the notification.
 */
package com.zenrilor.messaging.handler

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.preference.PreferenceManager
import android.telephony.PhoneNumberUtils
import android.util.Log
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import com.android.mms.service_alt.SubscriptionIdChecker
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ContactUtils
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils
import com.zenrilor.messaging.common.utils.TimeUtils
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.crushh.services.UploadAndStatsService
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.CMessage
import com.zenrilor.messaging.receiver.MessagingReceiver
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.InitializerHelper
import com.zenrilor.messaging.utils.Utils
import me.leolin.shortcutbadger.ShortcutBadger
import org.greenrobot.eventbus.EventBus

@Suppress("DEPRECATION")
class InsertMessageNotifyHandler(private val context: Context) {

    companion object {
        /**
         * Builds a received message for the app database and stores it. It returns the
         * conversation id on success and -2 when MessagingReceiver.shouldSaveMessage rejects the
         * message. It returns -1 when a data message has no text left or the conversation is
         * muted. A passed threadId replaces the lookup by number.
         */
        @WorkerThread
        @JvmStatic
        fun insertSms(context: Context, address: String, body: String,
                      subscriptionId: Int, threadId: Long? = null): Long {
            var address = address
            var body = body
            // A sender of five characters or fewer whose first body word contains "@" is re-read:
            // that word becomes the address, and the remaining words, joined by single spaces,
            // become the body. A one-word body therefore ends up empty.
            if (address.length <= 5 &&
                body.split(" ".toRegex())[0].contains("@")) {
                val words = body.split(" ".toRegex())
                address = words[0]
                body = words.drop(1).joinToString(" ")
            }

            val clean = com.zenrilor.messaging.common.PhoneNumberUtils.clearFormatting(address)

            val message = com.zenrilor.messaging.database.model.Message()

            // An explicit threadId wins. Otherwise Utils.getThreadId resolves the cleaned number,
            // and an empty cleaned number leaves conversationId unassigned here.
            if (threadId != null) {
                message.conversationId = threadId
            } else if (clean.isNotEmpty()) {
                message.conversationId = Utils.getThreadId(
                    context,
                    clean
                )
            }

            message.type = 0

            if (SmsHelper.isDataMessage(body)) {
                message.messageType = "rcs"
            } else {
                message.messageType = "sms"
            }

            if (SmsHelper.isDataMessage(body)) {
                // The message is dropped with -1 before anything is stored if nothing remains
                // after removing the "[Data Messaging]" marker and trimming. Trimming with it <= '
                // ' also strips control characters.
                if (body.replace("[Data Messaging]", "").trim { it <= ' ' }.isEmpty()) {
                    return -1
                }

                body = body.replace("[Data Messaging]", "").trim { it <= ' ' }
            }

            message.data = body.trim { it <= ' ' }
            message.timestamp = TimeUtils.now
            message.mimeType = MimeType.TEXT_PLAIN
            message.read = false
            message.seen = false

            // The number, the stored id and the slot all come from the passed subscriptionId.
            // -2 marks the virtual subscription and takes its
            // number from MY_SECOND_PHONE_NUMBER. Any other case stores -1 sentinels.
            if (SubscriptionIdChecker.getInstance(context).canUseSubscriptionId() && SubscriptionUtils.getDefaultSmsSubscription(context) != -1 && subscriptionId != -1) {
                message.simPhoneNumber = SubscriptionUtils.getNumberFromSimID(subscriptionId)
                message.simSubscriptionId = subscriptionId
                message.simSubscriptionSlot = SubscriptionUtils
                    .getSlotForSubId(message.simSubscriptionId ?: -1)
            } else if (SubscriptionUtils.hasVirtualSubscription() && subscriptionId == -2) {
                message.simPhoneNumber = CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER)
                message.simSubscriptionId = subscriptionId
                message.simSubscriptionSlot = SubscriptionUtils.getSlotForSubId(subscriptionId)
            } else {
                message.simPhoneNumber = null
                message.simSubscriptionId = -1
                message.simSubscriptionSlot = -1
            }

            message.streamCards = ""
            message.sentDeviceId = -1
            message.fromNumber = clean
            message.from = ContactUtils.findContactNames(clean, context)


            // SmsHelper.getFlagMessage codes 1 to 7 map to the UploadUtil reaction flags. Any
            // other code, or a body that isn't flagged, stores null.
            message.flag = if (SmsHelper.isFlaggedMessage(body.trim { it <= ' ' })) {
                when (SmsHelper.getFlagMessage(body.trim { it <= ' ' })) {
                    1 -> UploadUtil.FLAG_LIKE
                    2 -> UploadUtil.FLAG_LOVE
                    3 -> UploadUtil.FLAG_HAHA
                    4 -> UploadUtil.FLAG_WOW
                    5 -> UploadUtil.FLAG_SAD
                    6 -> UploadUtil.FLAG_ANGRY
                    7 -> UploadUtil.FLAG_OTHER
                    else -> null
                }
            } else null


            // When no conversation is given or found by number, insertMessage creates one and its
            // result becomes the id. Otherwise insertMessageUpdateOrCreateConvo adds the message
            // to the known conversation.
            val messageId = if (MessagingReceiver.shouldSaveMessage(context, message, clean, threadId)) {
                var conversationId: Long? = null
                conversationId = threadId
                if (conversationId == null) {
                    conversationId = DataSource.findConversationId(context, clean)
                }

                if (conversationId == null) {
                    // On any exception, ensureActionable is called and the insert is retried once.
                    // A second failure propagates to the caller; the same applies to the branch
                    // below.
                    try {
                        conversationId = DataSource.insertMessage(
                            message,
                            clean,
                            context
                        )
                    } catch (exception: Exception) {
                        DataSource.ensureActionable(context)
                        conversationId = DataSource.insertMessage(
                            message,
                            clean,
                            context
                        )
                    }

                } else {
                    try {
                        DataSource.insertMessageUpdateOrCreateConvo(
                            context,
                            message, conversationId, clean
                        )
                    } catch (exception: Exception) {
                        DataSource.ensureActionable(context)
                        DataSource.insertMessageUpdateOrCreateConvo(
                            context,
                            message, conversationId, clean
                        )
                    }

                }

                // Events are posted sticky so that subscribers registering later still get the
                // latest state. The conversation list receives the marker-stripped body, while the
                // message list receives the trimmed stored data.
                EventBus.getDefault().postSticky(
                    UpdateConversationListEvent(
                        conversationId,
                        body
                    )
                )

                EventBus.getDefault().postSticky(
                    UpdateMessageListEvent(conversationId,
                        message.data, message.type)
                )

                conversationId
            } else {
                // Returning -2 before any lookup makes insertAndNotify stop without writing to the
                // system inbox.
                return -2
            }

            val convo = DataSource
                .getConversation(context, messageId)

            // A muted conversation is marked seen in the app database and reported as -1.
            // insertAndNotify still writes that message to the inbox but shows no notification.
            if (convo != null && convo.notificationsMute) {
                DataSource
                    .seenConversation(context, messageId)
                return -1
            }

            return messageId
        }
    }


    private val TAG = "InsertMessageNotify"
    /**
     * These are set only when the extras flag an exploding or disappearing message, and they are
     * read only under the same flag. Reading one that was never set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emUtil: ExpiredMessageUtils
    private lateinit var dmUtil: DisappearingMessageUtils

    /**
     * A null intent, or one without extras, does nothing. The order of steps matters: the app
     * database insert comes first so its result can stop or silence the rest, and the inbox write
     * that follows yields the Uri every later step needs.
     */
    fun insertAndNotify(intent: Intent?) {
        Log.d(TAG, "onHandleWork touched")
        val bundle = intent?.extras
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        var messageUri: Uri?
        var isMessageExploded: Boolean
        var isMessageDisappearing = false

        if (bundle != null) {
            val body = bundle.getString("body")
            val address = bundle.getString(Constants.ADDRESS)
            val timestamp = bundle.getLong("date")
            isMessageExploded = bundle.getBoolean("isExplode")



            isMessageDisappearing = bundle.getBoolean("isDisappearing")


            // Missing extras default to -1. insertSms stores a subscription of -1 as the -1
            // sentinels.
            val simSlot = bundle.getInt("slot", -1)
            val simSubscriptionIndex = bundle.getInt("subscription", -1)


            if (isMessageExploded) {
                val delayedTime = bundle.getLong("delayedTime")
                val explodedID = bundle.getLong("explodedId")
                emUtil = ExpiredMessageUtils(context, delayedTime, explodedID)
            } else if (isMessageDisappearing) {
                val delayedTime = bundle.getLong("delayedTime")
                val disappearingID = bundle.getLong("disappearingId")
                dmUtil = DisappearingMessageUtils(context, delayedTime, disappearingID)
            }

            var messagingStreamId = 0L
            // This condition is true whenever IS_DATABASE_SYNCED is set, so MESSAGING_STREAM never
            // decides it. Address and body must be present here, or the !! operator throws. When
            // the block is skipped, messagingStreamId stays 0, which does not hold back
            // notifications.
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) ||
                CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)
            ) {

                messagingStreamId = insertSms(context, address!!, body!!, simSubscriptionIndex)

                if (messagingStreamId == -2L) {
                    return
                }
            }

            // The inbox row's subscription comes from getSubIdForSlot using both the slot and the
            // subscription extras. A null Uri skips everything under the check below.
            messageUri = SmsHelper.addMessageToInbox(context, address, body, timestamp,
                SubscriptionUtils.getSubIdForSlot(simSlot, simSubscriptionIndex))
            if (isMessageExploded) {
                emUtil.scheduleExplodeMessage(messageUri)
            } else if (isMessageDisappearing) {
                // The record created for disappearingId is reloaded by dmUtil.dmID and saved again
                // with the inbox Uri attached.
                val db = ContactsDatabase(context)
                val disappearingMessage = db.getDisappearingMessageByDmId(dmUtil.dmID)
                disappearingMessage.messageUri = messageUri
                db.addOrUpdateDisappearingMessage(disappearingMessage)
            }


            // We're done with our extras.
            if (messageUri != null) {
                // Show a notification.
                val message = Message(context, messageUri)
                val helper = ConversationPrefsHelper(context, message.threadId)

                // A number marked for future blocking becomes a block on its thread. The address
                // mark is cleared, the thread id is blocked, the message is marked seen and the
                // observable is signalled, and no notification is shown.
                if (BlockedConversationHelper.isFutureBlocked(prefs, address)) {
                    BlockedConversationHelper.unblockFutureConversation(prefs, address)
                    BlockedConversationHelper.blockConversation(prefs, message.threadId)
                    message.markSeen()
                    val observer = BlockedConversationHelper.FutureBlockedConversationObservable.getInstance()
                    observer.futureBlockedConversationReceived()
                } else if (prefs.getBoolean("pref_key_notifications", true)
                    && helper.notificationsEnabled
                    && !BlockedConversationHelper.getBlockedConversationIds(PreferenceManager.getDefaultSharedPreferences(context)).contains(message.threadId) &&
                    messagingStreamId != -1L
                ) {
                    // Reached only when the global preference (default true) and the
                    // conversation's setting are both on, the thread isn't blocked and insertSms
                    // didn't return -1. A popup is created from the Uri and thread id, and the
                    // launcher badge is set to the unread count.
                    val popup = Intent(context, PopupNotificationHandler::class.java)
                    popup.putExtra("popup", true)
                    popup.putExtra("uri", messageUri.toString())
                    popup.putExtra("thread_id", message.threadId)
                    PopupNotificationHandler(context).createPopup(popup)

                    ShortcutBadger.applyCount(context, SmsHelper.getUnreadMessageCount(context))

                    // Without READ_SMS, InitializerHelper runs on the app executor and no
                    // notification is created. With it, NotificationManager.create builds the
                    // notification for the thread.
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "READ_SMS permission not granted, asking for it...")
                        MessagingApp.getApplication().mExecutor.execute {
                            try {
                                Looper.prepare()
                            } catch (e: Exception) {
                            }

                            InitializerHelper(context).initializerAll(context)
                            Looper.myLooper()?.quitSafely()
                            try {
                                Looper.loop()
                            } catch (e: Exception) {
                            }
                        }
                    } else {
                        Log.d(TAG, "READ_SMS permission granted, do your stuff...")
                        NotificationManager.create(context, message.threadId)
                    }
                } else {
                    message.markSeen()
                }
                // Should we wake the screen?
                if (helper.wakePhoneEnabled) {
                    val pm = context
                        .getSystemService(Context.POWER_SERVICE) as PowerManager?
                    if (pm != null) {
                        // Turn the screen on.
                        val wl = pm.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "Mei:MessagingReceiver"
                        )
                        wl.acquire(600000) // 10 minutes,
                        wl.release()
                    }
                }
                // Incognito conversations also get a CMessage copy in ContactsDatabase holding the
                // body, local id and thread id, with incognito set.
                if (helper.incognitoModeEnabled) {
                    val incognitoCopy = CMessage()
                    incognitoCopy.content = message.body
                    incognitoCopy.localMessageId = message.id
                    incognitoCopy.incognito = true
                    incognitoCopy.threadID = message.threadId
                    val application: Application = MessagingApp.getApplication()
                    ContactsDatabase(application.applicationContext).addMessage(incognitoCopy)
                }

                // UploadAndStatsService is queued only when analytics is on, the sender isn't the
                // user's own number, the whole database was uploaded once and the user is a
                // current subscriber. The address is passed as EXTRA_CONTACT_ID.
                if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {

                    if (!isMe(address) &&
                        CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
                        if (CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
                            val updateInfo = Intent(context, UploadAndStatsService::class.java)
                            updateInfo.putExtra("EXTRA_CONTACT_ID", address)
                            UploadAndStatsService.enqueueWork(context, updateInfo)
                        }
                    }

                }
            }
        }
    }

    /**
     * Android's PhoneNumberUtils.compare checks the stored account number against msisdn, so
     * formatting differences don't prevent a match.
     */
    fun isMe(msisdn: String?): Boolean = PhoneNumberUtils
        .compare(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), msisdn)

}
