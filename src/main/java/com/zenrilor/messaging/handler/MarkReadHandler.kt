/*
 * Marks the conversation named by the "thread_id" extra as read in the system store through
 * ConversationLegacy and closes its popup reply. When the app database is synced, it also marks
 * the conversation read there and posts a sticky list update.
 */
package com.zenrilor.messaging.handler

import android.content.Context
import android.content.Intent
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity
import org.greenrobot.eventbus.EventBus

class MarkReadHandler(private val context: Context) {

    fun markRead(intent: Intent) {
        val extras = intent.extras

        if (extras != null) {
            // A missing extra reads as 0.
            val threadId = extras.getLong("thread_id")
            val conversation = ConversationLegacy(context, threadId)

            conversation.markRead()

            PopupReplyActivity.dismiss(threadId)

            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                DataSource.readConversation(context, threadId, false)
                EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, null, true))
            }
        }
    }

}
