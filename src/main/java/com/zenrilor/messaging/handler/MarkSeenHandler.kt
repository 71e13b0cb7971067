package com.zenrilor.messaging.handler

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.NotificationManager

/**
 * Marks incoming messages as seen, so they stop counting as new for notifications; read state is
 * left alone. A "thread_id" extra limits this to that conversation, otherwise every unseen
 * message is marked. The synced database and the notifications follow.
 */
class MarkSeenHandler(private val context: Context) {

    companion object {
        private const val TAG = "MarkSeenHandler"
    }

    fun markSeen(intent: Intent) {
        // Without READ_SMS the system store can be neither read nor changed.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_SMS permission not granted, nothing marked seen")
            return
        }

        val threadId = intent.getLongExtra("thread_id", -1L)
        val selection = if (threadId != -1L) "seen = 0 AND thread_id = $threadId" else "seen = 0"

        // The conversations are collected before the update, which clears the unseen rows.
        val threadIds = HashSet<Long>()
        threadIds.addAll(unseenThreads(Telephony.Sms.Inbox.CONTENT_URI, selection))
        threadIds.addAll(unseenThreads(Telephony.Mms.Inbox.CONTENT_URI, selection))
        if (threadIds.isEmpty()) {
            return
        }

        val values = ContentValues()
        values.put("seen", 1)
        context.contentResolver.update(Telephony.Sms.Inbox.CONTENT_URI, values, selection, null)
        context.contentResolver.update(Telephony.Mms.Inbox.CONTENT_URI, values, selection, null)

        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            for (id in threadIds) {
                DataSource.seenConversation(context, id)
            }
        }

        NotificationManager.update(context)
    }

    private fun unseenThreads(uri: Uri, selection: String): List<Long> {
        val ids = ArrayList<Long>()
        context.contentResolver.query(uri, arrayOf("thread_id"), selection, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0))
            }
        }
        return ids
    }
}
