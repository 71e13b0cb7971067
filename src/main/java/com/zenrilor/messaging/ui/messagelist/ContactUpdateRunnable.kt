/*
 * UI-thread step, posted by ContactListener, that calls the fragment's onUpdate.
 */
package com.zenrilor.messaging.ui.messagelist

class ContactUpdateRunnable(val listener: ContactListener) : Runnable {

    override fun run() {
        listener.fragment.onUpdate()
    }
}
