package com.zenrilor.messaging.ui.messagelist

import android.os.Handler
import android.os.Looper

/**
 * Posted by DeleteSelectedMessagesTask once every selected message is deleted.
 */
class DelayedDisableRunnable(val parent: DeleteSelectedMessagesTask) : Runnable {

    override fun run() {
        // Leave multi-select mode after a short delay on the main thread
        Handler(Looper.getMainLooper()).postDelayed(DisableMultiSelectRunnable(this), 250L)
    }
}
