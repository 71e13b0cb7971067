/*
 * Runs chat-import jobs one at a time on the IntentService worker thread. Each job gets its
 * exported chat text from WhatsappImportActivity2.DataHolder or from the intent, and its
 * importType picks the WhatsApp or LINE path. Both paths parse the text into messages, ask a
 * duplicity check for the newest message already stored, and insert only the later ones in batches
 * of 200. A single builder and notification ID per job carry its progress. The shared intentCount
 * tells the notification how many jobs still wait in the queue.
 */
package com.zenrilor.whatsapp

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.crushh.events.WhatsAppImportEvent
import com.zenrilor.messaging.crushh.services.UploadAndStatsService
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.utils.PhoneUtils
import com.zenrilor.messaging.utils.Utils

import java.util.logging.Logger

import kotlin.random.Random

import org.greenrobot.eventbus.EventBus

class WhatsappService : IntentService("Mei Whatsapp Import Service") {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Counted before the intent is queued. The lock is on the companion because onHandleIntent
        // decrements the same counter on the worker thread.
        synchronized(WhatsappService) { intentCount++ }
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onHandleIntent(intent: Intent?) {
        // Decrementing before the work starts leaves intentCount equal to the number of jobs still
        // waiting behind this one.
        synchronized(WhatsappService) { intentCount-- }
        // Any importType other than LINE, including a missing one, takes the WhatsApp path, where
        // a null intent throws at the !! assertion.
        if (intent?.getStringExtra("importType")==ImportType.LINE.str)
            handleLINEIntent(intent)
        else
            handleWhatsappIntent(intent!!)
    }

    fun handleWhatsappIntent(pIntent: Intent) {
        // Random ID in 0 until 10000, reused for every update of this job's notification so each
        // post replaces the previous one.
        val notificationID = Random.nextInt(0,10000)
        val messageTxt = getMessageTxt(pIntent)
        val contactNumber = pIntent.getStringExtra("contactNumber")
        val importTypeStr = pIntent.getStringExtra("importType")
        val recipientID = Constants.getContactID(this, contactNumber)
        val contactName = getContactNameWhatsapp(this, contactNumber)
        val db = ContactsDatabase(this)
        val userInfo = db.getMyActiveUserInfo()

        // The thread ID ties the stored messages to a conversation and also names the notification
        // channel and the completion tap target.
        val threadID = Utils.getOrCreateThreadId(this, contactNumber)
        val channelID = db.getChannelIDFromThreadID(threadID)

        val list = parseWhatsappChatFile(this,
            messageTxt, userInfo.userID, channelID, contactName)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The initial title counts raw text lines, not parsed messages; later updates replace it
        // with fullImportTotal.
        var notificationBuilder = notificationBuilder(this, messageTxt.lines().size, contactName, ImportType.WhatsApp, threadID)
        notificationBuilder.setProgress(messageTxt.lines().size, 0,false)
        notificationBuilder.build()


        // Yields the newest message of this list that is already stored for the thread. When it
        // equals the list's last element, nothing is new and the insert loop is skipped.
        val lastMessage = checkForDuplicity(this, list, threadID, importTypeStr ?: ImportType.WhatsApp.str)
        var importedMessagesCount = 0
        if (list.isNotEmpty() && list.last() == lastMessage){
            logger.info("All WhatsApp messages already imported. Skipping import")
        }
        else {
            var listToProcess = list
            val idx = list.indexOf(lastMessage)
            // When lastMessage is not in the list, idx is -1 and subList(0, size) imports the
            // whole list.
            if (idx < 0)
                logger.severe("Index of duplicate message not found")
            listToProcess = list.subList(idx + 1, list.size)
            val fullImportTotal = listToProcess.size

            // For example, 450 new messages make batches of 200, 200 and 50. The bar advances by
            // each batch's inserted count, which may be lower than the batch size.
            for(messages in listToProcess.chunked(200)) {
                val insertedCount = storeWhatsappMessages(this, messages, contactNumber,
                    threadID, recipientID, importTypeStr)
                importedMessagesCount += insertedCount
                Log.i(TAG, "$insertedCount messages inserted")
                updateNotification(fullImportTotal, contactName, ImportType.WhatsApp, importedMessagesCount, notificationID, notificationBuilder, threadID)
            }

            // An upload job is enqueued only when analytics is on, the number is not the user's
            // own and the whole database was uploaded once. On this path it is also skipped when
            // every message was already imported.
            if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) &&
                !PhoneUtils.isME(contactNumber, this) &&
                CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)){
                val intentUpload = Intent(this, UploadAndStatsService::class.java)
                intentUpload.putExtra("EXTRA_CONTACT_ID", contactNumber)
                intentUpload.putExtra("EXTRA_WHATSAPP_IMPORTED", true)
                UploadAndStatsService.enqueueWork(this, intentUpload)
            }
        }
        // Posted sticky, so a subscriber that registers after the import ends still receives the
        // result.
        EventBus.getDefault().postSticky(WhatsAppImportEvent(contactName, importedMessagesCount, nonSupportedRegionError, ImportType.WhatsApp))
        // Passing -1 as importedCurrent switches the notification to its completed state, with the
        // imported count in the title.
        updateNotification(importedMessagesCount, contactName, ImportType.WhatsApp, -1, notificationID, notificationBuilder, threadID)


        notificationManager.notify(notificationID, notificationBuilder.build())
    }

    /**
     * Mutates the caller's builder and re-posts it under the same ID, so progress, subtext and
     * title all change in one notification.
     */
    private fun updateNotification(importedTotal: Int, contactName: String?, pImportType: ImportType, importedCurrent: Int, notificationID: Int, notificationBuilder: NotificationCompat.Builder, threadID: Long){
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // -1 marks the import as finished
        if (importedCurrent == -1){
            notificationBuilder.setProgress(0, 0, false)
            notificationBuilder.setContentText(getString(R.string.import_completed))
            notificationBuilder.setContentIntent(generatePendingIntent(this, threadID))
        }
        else {
            notificationBuilder.setProgress(importedTotal, importedCurrent, false)
        }

        if (intentCount > 0){
            // Shows how many imports are still queued behind the current one.
            notificationBuilder.setSubText(String.format(getString(R.string.chats_imports_queue), intentCount))
        }
        else {
            notificationBuilder.setSubText("")
        }

        // A null contact name is shown as "unknown".
        setContentTitleHelper(this, pImportType, importedTotal, contactName ?: "unknown", notificationBuilder)
        notificationManager.notify(notificationID, notificationBuilder.build())
    }

    /**
     * Follows the same flow as handleWhatsappIntent. Here the name comes from the nickName extra,
     * and the line list is parsed by parseLINEChatFileRec without a database channel ID.
     */
    fun handleLINEIntent(pIntent: Intent) {
        val notificationID = Random.nextInt(0,10000)
        val messageTxt = getMessageTxt(pIntent)
        val contactNumber = pIntent.getStringExtra("contactNumber")
        val contactName = pIntent.getStringExtra("nickName")
        val importTypeStr = pIntent.getStringExtra("importType")

        val recipientID = Constants.getContactID(this, contactNumber)

        val list = parseLINEChatFileRec(messageTxt.lines().toList(), null, 0, listOf())

        val threadID = Utils.getOrCreateThreadId(this, contactNumber)
        var notificationBuilder = notificationBuilder(this, messageTxt.lines().size, contactName, ImportType.LINE, threadID)
        var importedMessagesCount = 0

        // The first progress post uses the full parsed count, before duplicates are removed.
        updateNotification(list.size, contactName, ImportType.LINE, importedMessagesCount, notificationID, notificationBuilder, threadID)

        val lastImportedMessage = checkForDuplicityLINE(this, list, threadID, importTypeStr)
        // skip prefix messages
        var listToProcess = list
        if (list.isNotEmpty() && list.last() == lastImportedMessage){
            logger.info("All LINE messages already imported. Skipping import")
        }
        else {
            // As on the WhatsApp path, a missing lastImportedMessage gives idx -1, and the whole
            // list is imported.
            val idx = list.indexOf(lastImportedMessage)
            if (idx < 0)
                logger.severe("Index of duplicate message not found")
            listToProcess = list.subList(idx + 1, list.size)


            // The total is reset to the number of messages still to insert, so the bar ends full.
            updateNotification(listToProcess.size, contactName, ImportType.LINE, importedMessagesCount, notificationID, notificationBuilder, threadID)

            for(messages in listToProcess.chunked(200)) {
                val insertedCount = importLINEMessages(this, messages, recipientID,
                    contactName, contactNumber, importTypeStr)
                importedMessagesCount += insertedCount
                updateNotification(listToProcess.size, contactName, ImportType.LINE, importedMessagesCount, notificationID, notificationBuilder, threadID)
                Log.i(TAG, "$insertedCount messages inserted")
            }
        }

        // Unlike the WhatsApp path, this check runs even when all LINE messages were already
        // imported.
        if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) &&
            !PhoneUtils.isME(contactNumber, this) &&
            CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)){
            val intentUpload = Intent(this, UploadAndStatsService::class.java)
            intentUpload.putExtra("EXTRA_CONTACT_ID", contactNumber)
            intentUpload.putExtra("EXTRA_LINE_IMPORTED", true)
            UploadAndStatsService.enqueueWork(this, intentUpload)
        }

        // The region error flag is always false for LINE imports.
        EventBus.getDefault().postSticky(WhatsAppImportEvent(contactName, importedMessagesCount, false, ImportType.LINE))
        updateNotification(importedMessagesCount, contactName, ImportType.LINE, -1, notificationID, notificationBuilder, threadID)
    }


    companion object {
        /**
         * Pending-job count shared by all intents. It is written under the companion lock and read
         * without it in updateNotification.
         */
        private var intentCount = 0
        private val TAG = WhatsappService::class.java.simpleName
        private val logger: Logger = Logger.getLogger(TAG)
        /**
         * Set from outside through setNonSupportedRegionError and reported in each WhatsApp import
         * event.
         */
        private var nonSupportedRegionError: Boolean = false

        fun setNonSupportedRegionError(b: Boolean){
            nonSupportedRegionError = b
        }
        /**
         * A null thread gives "MeiImportChannel"; thread 42 gives "MeiImportChannel_42", so each
         * conversation has its own channel.
         */
        fun getChannelID(threadID: Long?) = if (threadID == null)
            "MeiImportChannel" else "MeiImportChannel_$threadID"

        /**
         * Returns null when threadID is null. Otherwise it opens MainActivity on that
         * conversation, reusing an existing instance rather than stacking a new one.
         */
        private fun generatePendingIntent(context: Context, threadID: Long?): PendingIntent? {
            var intentForPending: Intent
            var pendingIntent: PendingIntent? = null
            if(threadID!=null) {
                intentForPending = Intent(context, MainActivity::class.java)
                intentForPending.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intentForPending.putExtra("conversation_id", threadID)
                // FLAG_IMMUTABLE is added only from API 23, where the constant exists.
                val flagsForPending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                pendingIntent = PendingIntent.getActivity(context,
                    com.zenrilor.messaging.transaction.NotificationManager.buildRequestCode(threadID, 1),
                    intentForPending, flagsForPending)
            }
            return pendingIntent
        }

        private fun setContentTitleHelper(context: Context,
                                          pImportType: ImportType,
                                          importedMessagesCount: Int,
                                          contactName: String?,
                                          notificationBuilder: NotificationCompat.Builder) : NotificationCompat.Builder {

            // There is no else branch, so a new ImportType needs its own title string here.
            val str = when(pImportType) {
                ImportType.LINE -> String.format(context.getString(R.string.importing_line_messages_from_contactname2), importedMessagesCount, contactName)
                ImportType.WhatsApp -> String.format(context.getString(R.string.importing_whatsapp_messages_from_contactname), importedMessagesCount, contactName)
            }

            notificationBuilder.setContentTitle(str)
            return notificationBuilder
        }

        /**
         * DataHolder text takes precedence over the messageTxt extra. A missing extra yields an
         * empty string, which parses to no messages.
         */
        fun getMessageTxt(pIntent: Intent) = if(WhatsappImportActivity2.DataHolder.hasData()) WhatsappImportActivity2.DataHolder.getData()!! else pIntent.getStringExtra("messageTxt") ?: ""

        /**
         * Channels exist only from API 26. Creating a channel with an ID that already exists is
         * accepted by the platform, so this can run for every job.
         */
        fun createNotificationChannel(pContext: Context, threadID: Long) {
            val notificationManager = pContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val serviceChannel = NotificationChannel(
                    getChannelID(threadID),
                    "Mei Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
                )

                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()

                serviceChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                serviceChannel.importance = NotificationManager.IMPORTANCE_DEFAULT

                notificationManager.createNotificationChannel(serviceChannel)
            }
        }

        fun notificationBuilder(pContext: Context, importedMessagesTotal: Int, contactName: String?, importType: ImportType, threadID: Long): NotificationCompat.Builder {

            // Tapping the in-progress notification opens WhatsappImportActivity2. Request code 0
            // makes every job share this PendingIntent.
            val pendingIntent: PendingIntent = Intent(pContext, WhatsappImportActivity2::class.java)
                .let { notificationIntent ->
                    PendingIntent.getActivity(pContext, 0, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
                }
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // The channel must exist before any notification is posted to it on API 26 and later.
            createNotificationChannel(pContext, threadID)

            val contactNameChecked = contactName ?: ""
            var notificationBuilder = NotificationCompat.Builder(pContext, getChannelID(threadID))
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)

            notificationBuilder = setContentTitleHelper(pContext, importType, importedMessagesTotal, contactNameChecked, notificationBuilder)

            // Only the first post makes a sound. The many progress re-posts under the same ID stay
            // silent.
            notificationBuilder.setOnlyAlertOnce(true)
            return notificationBuilder
        }


    }
}
