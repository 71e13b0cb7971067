/*
 * Resolves an incoming SMS content URI to a message id, then may open a quick-reply popup for that
 * message's conversation. The id lookup queries the URI with only the _ID column, and retries with
 * all columns if the provider rejects that projection. The thread id comes from the intent or,
 * when absent, from the loaded Message. The popup opens only when the conversation's notifications
 * are on, the app is not visible, the reply preference is set and the intent's "popup" extra is
 * true.
 */
package com.zenrilor.messaging.handler

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.LifecycleHandler
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity

class PopupNotificationHandler(private val context: Context) {

    companion object {
        private const val TAG = "PopupNotificationHandler"
    }

    fun createPopup(intent: Intent?) {
        Log.d(TAG, "createPopup touched")
        // A null intent throws here, so callers must always pass one.
        val uri = Uri.parse(intent!!.getStringExtra("uri"))
        // -1 marks a missing thread id, which is later taken from the message itself.
        val threadId = intent.getLongExtra("thread_id", -1)
        val messageId: Long
        var cursor: Cursor? = null
        messageId = try {
            cursor = context.contentResolver.query(uri, arrayOf(Telephony.Sms._ID), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)).also { cursor.close() }
            } else {
                -1L
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            cursor?.close()
            // Fall back to querying all columns when the projection is rejected
            cursor = context.contentResolver.query(uri, arrayOf("*"), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)).also { cursor.close() }
            } else {
                -1L
            }
        } finally {
            // Closes the cursor when no row was found, since the branches above close it only on
            // success.
            cursor?.close()
        }
        // -1 means the query returned null or no rows, and then nothing is shown.
        if (messageId != -1L) {
            val message = Message(context, messageId)
            var threadIdToUse = threadId
            if (threadId == -1L) {
                threadIdToUse = message.threadId
            }
            val notificationsEnabled = ConversationPrefsHelper(context, threadIdToUse).notificationsEnabled
            // Do not pop out a notification if app is in foreground, user disabled popups or notification are disabled in that conversation
            if (notificationsEnabled && !LifecycleHandler.isApplicationVisible && CAPreferences.getBoolean(CAPreference.CA_REPLY) && intent.getBooleanExtra("popup", false)) {
                val popupIntent = Intent(context, PopupReplyActivity::class.java)
                // NEW_TASK is needed because the context may not be an Activity.
                popupIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                popupIntent.putExtra("thread_id", threadIdToUse)
                context.startActivity(popupIntent)
            }
        }
    }
}
