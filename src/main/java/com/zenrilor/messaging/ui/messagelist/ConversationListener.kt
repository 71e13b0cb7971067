/*
 * On a conversation change, reloads the title from DataSource on the calling thread, then posts
 * the fragment's redraw to the UI thread.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.DataSource

class ConversationListener(val fragment: MessageListFragment) : Conversation.OnUpdateListener {

    override fun onUpdate() {
        // Throws if the conversation or its title comes back null.
        fragment.conversationTitle = DataSource.getConversation(
            fragment.mContext, fragment.conversationId)?.title!!
        fragment.mContext.runOnUiThread(ConversationUpdateRunnable(this))
    }
}
