/*
 * When the fragment still has an activity, marks its conversation read on a new thread and then
 * posts a sticky conversation-list update event.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import org.greenrobot.eventbus.EventBus

class OnStopRunnable(val fragment: MessageListFragment) : Runnable {

    override fun run() {
        if (fragment.fragmentActivity != null) {
            Thread {
                // Invoked with run() rather than on a thread of its own, so the read finishes on
                // this thread before the post below.
                OnStopThreadRunnable(this).run()
                // Posted once the read thread has finished its work.
                EventBus.getDefault().postSticky(UpdateConversationListEvent(fragment.conversationId, null, true))
            }.start()
        }
    }
}
