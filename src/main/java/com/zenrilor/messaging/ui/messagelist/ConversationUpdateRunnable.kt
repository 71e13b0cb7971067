/*
 * UI-thread step that calls the fragment's onUpdate after ConversationListener has reloaded the
 * title.
 */
package com.zenrilor.messaging.ui.messagelist

class ConversationUpdateRunnable(val listener: ConversationListener) : Runnable {

    override fun run() {
        listener.fragment.onUpdate()
    }
}
