/*
 * Marks the fragment's conversation as read through DataSource with true; fragmentActivity must be
 * non-null, or !! throws.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.database.DataSource

class OnStopThreadRunnable(val parent: OnStopRunnable) : Runnable {

    override fun run() {
        DataSource.readConversation(parent.fragment.fragmentActivity!!, parent.fragment.conversationId, true)
    }
}
