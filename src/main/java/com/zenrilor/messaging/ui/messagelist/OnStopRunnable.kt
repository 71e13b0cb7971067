package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import org.greenrobot.eventbus.EventBus

class OnStopRunnable(val fragment: MessageListFragment) : Runnable {

    override fun run() {
        if (fragment.fragmentActivity != null) {
            Thread(OnStopThreadRunnable(this)).start()
            // Posted without waiting for the read thread, which may still be running.
            EventBus.getDefault().postSticky(UpdateConversationListEvent(fragment.conversationId, null, true))
        }
    }
}
