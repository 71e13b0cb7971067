package com.zenrilor.messaging.ui.stream

/**
 * Posted to the UI thread when no unprocessed messages are left: hides the progress bar and stops
 * the refresh spinner.
 */
internal class LoadMoreNoMessagesRunnable(private val listener: StreamListLoadMoreListener) : Runnable {
    override fun run() {
        LoadMoreHideRunnable(LoadMoreCallback(listener)).run()
    }
}
