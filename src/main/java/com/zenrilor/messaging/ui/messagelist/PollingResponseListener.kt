/*
 * Handles the poll result before deleting selected messages. Success queues
 * DeleteSelectedMessagesTask on the app executor; failure turns off the adapter's multi-select
 * mode at once.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.MessagingApp
import com.zenrilor.messaging.interfaces.OptPollingResponseListener

class PollingResponseListener(val fragment: MessageListFragment) : OptPollingResponseListener {

    override fun onSuccess(s: String) {
        MessagingApp.getApplication().mExecutor.execute(DeleteSelectedMessagesTask(this))
    }

    override fun onFailure(s: String) {
        fragment.messageListLoader.adapter!!.disableMultiSelectMode(true)
    }
}
