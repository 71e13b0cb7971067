/*
 * Removes failed outgoing messages for each thread id in the intent's "threads_id" array. It
 * deletes them from the system store through SmsHelper first. When the app database is synced, it
 * also deletes them there, refreshes each conversation's snippet from a remaining message and
 * posts a sticky list update. Notifications are refreshed once, after the loop.
 */
package com.zenrilor.messaging.handler

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import org.greenrobot.eventbus.EventBus

class DeleteFailedHandler(private val context: Context) {

    companion object {
        private const val TAG = "DeleteFailedHandler"
    }

    fun deleteFailed(intent: Intent?) {

        // A null intent throws here. Missing extras or a missing threads_id array end the call
        // without doing anything.
        val extras = intent!!.extras

        if (extras != null) {
            val threadIds = extras.getLongArray("threads_id")

            threadIds?.let {

                for (threadId in threadIds) {

                    SmsHelper.deleteFailedMessagesImp(context, threadId)

                    if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {

                        DataSource.deleteFailedMessage(context, threadId)

                        // The message returned here supplies the conversation's new timestamp,
                        // snippet, mime type and type. A thread with no messages left keeps its
                        // row unchanged and posts no event.
                        val lastMessages = DataSource.getMessages(context, threadId, 1)

                        if (lastMessages.isNotEmpty()) {
                            DataSource.updateConversation(context, threadId, true,
                                    lastMessages[0].timestamp,
                                    lastMessages[0].data, lastMessages[0].mimeType, lastMessages[0].type)

                            // For types 1 and 2 the list text is the R.string.you text, a colon
                            // and the body. Any other type shows the body alone.
                            val data = if (lastMessages[0].type == 1 || lastMessages[0].type == 2)
                                "${context.getString(R.string.you)}: ${lastMessages[0].data}"
                            else lastMessages[0].data

                            EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, data))
                        }
                    }
                }

                // Runs once after all threads. Without READ_SMS it only logs. With it,
                // NotificationManager is updated and dismiss is called with 4695.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "READ_SMS permission not granted, asking for it...")
                } else {
                    Log.d(TAG, "READ_SMS permission granted, do your stuff...")
                    NotificationManager.update(context)
                    NotificationManager.dismiss(context, 4695)
                }
            }
        }
    }
}
