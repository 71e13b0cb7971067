package com.zenrilor.messaging.ui.messagelist

import android.net.Uri
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.model.RowIdsParcelable

/**
 * Hands out the MessageListFragment of a conversation for MessageListPagerAdapter.
 */
class MessageListManager {

    private var pMessageListFragment: MessageListFragment? = null
    private var pCurrentOpenConversation: Conversation? = null

    /**
     * Builds a new fragment for the conversation and remembers both.
     */
    fun onConversationOpen(
        conversation: Conversation, messageId: Long, searchQuery: String?, highlight: Boolean,
        rowIds: RowIdsParcelable?, phoneNumbers: String?, uri: Uri?, scrollRowId: Long,
        draftText: String?
    ): MessageListFragment? {
        pCurrentOpenConversation = conversation
        pMessageListFragment = MessageInstanceManager.newInstance(
            conversation, messageId, searchQuery, highlight, rowIds, phoneNumbers, uri, scrollRowId, draftText
        )
        return pMessageListFragment
    }

    /**
     * The fragment built before is reused only for the same conversation id; any other
     * conversation gets a new one.
     */
    fun getInstance(
        conversation: Conversation, messageId: Long, searchQuery: String?, highlight: Boolean,
        rowIds: RowIdsParcelable?, phoneNumbers: String?, uri: Uri?, scrollRowId: Long,
        draftText: String?
    ): MessageListFragment? {
        val current = pMessageListFragment
        if (current != null && pCurrentOpenConversation?.id == conversation.id) {
            return current
        }
        return onConversationOpen(
            conversation, messageId, searchQuery, highlight, rowIds, phoneNumbers, uri, scrollRowId, draftText
        )
    }
}
