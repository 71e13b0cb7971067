/*
 * Runs on the UI thread to call loadMessages(false) on the listener's loader.
 */
package com.zenrilor.messaging.ui.stream

class StreamListLoadMoreInSilentRunnable(private val listener: StreamListLoadMoreInSilentListener): Runnable {
    override fun run() {
        listener.loader.loadMessages(false)
    }
}
