/*
 * Starts a new thread to mark the conversation read, but only while the fragment has an activity.
 */
package com.zenrilor.messaging.ui.messagelist

class OnStartRunnable(val fragment: MessageListFragment) : Runnable {

    override fun run() {
        if (fragment.fragmentActivity != null) Thread(OnStartThreadRunnable(this)).start()
    }
}
