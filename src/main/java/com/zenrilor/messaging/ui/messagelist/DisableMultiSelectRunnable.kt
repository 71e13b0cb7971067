/*
 * Ends the delete chain by walking three parent links up to the fragment and turning off the
 * adapter's multi-select mode with true.
 */
package com.zenrilor.messaging.ui.messagelist

class DisableMultiSelectRunnable(val parent: DelayedDisableRunnable) : Runnable {

    override fun run() {
        val adapter = parent.parent.parent.fragment.messageListLoader.adapter!!
        adapter.disableMultiSelectMode(true)
    }
}
