package com.zenrilor.messaging.ui.stream

/**
 * Posted to the UI thread once a successful load-more batch is done and the activity is alive:
 * stops the refresh spinner so another pull can start the next batch.
 */
internal class LoadMoreResetRunnable(private val listener: StreamListLoadMoreListener) : Runnable {
    override fun run() {
        LoadMoreStopRefreshRunnable(LoadMoreCallback(listener)).run()
    }
}
