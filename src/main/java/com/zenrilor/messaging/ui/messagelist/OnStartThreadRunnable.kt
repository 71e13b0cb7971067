/*
 * Marks the fragment's conversation as read, then posts a sticky UpdateConversationListEvent, so
 * subscribers that register later still receive it.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.database.DataSource
import org.greenrobot.eventbus.EventBus

class OnStartThreadRunnable(val parent: OnStartRunnable) : Runnable {

    override fun run() {
        DataSource.readConversation(parent.fragment.fragmentActivity!!, parent.fragment.conversationId, true)
        EventBus.getDefault().postSticky(UpdateConversationListEvent(parent.fragment.conversationId, null, true))
    }
}
