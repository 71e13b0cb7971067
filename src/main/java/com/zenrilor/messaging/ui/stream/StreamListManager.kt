/*
 * Caches the stream fragment for the open conversation. It reuses the fragment while the same
 * conversation id is requested and otherwise creates a new one through StreamInstanceManager.
 */
package com.zenrilor.messaging.ui.stream

import com.zenrilor.messaging.database.model.Conversation

class StreamListManager {

    private var pStreamListFragment: StreamListFragment? = null
    private var pCurrentOpenConversation: Conversation? = null

    fun onConversationOpen(conversation: Conversation) : StreamListFragment? {
        pCurrentOpenConversation = conversation
        pStreamListFragment = StreamInstanceManager.newInstance(conversation)
        if (pStreamListFragment != null) {
            return pStreamListFragment!!
        }
        return null
    }

    fun getInstance(conversation: Conversation) : StreamListFragment? {
        // A cached fragment means onConversationOpen already set pCurrentOpenConversation, so the
        // non-null assertion holds here.
        if (pStreamListFragment != null) {
            if (pCurrentOpenConversation!!.id == conversation.id)
                return pStreamListFragment!!
        }
        return this.onConversationOpen(conversation)
    }
}
