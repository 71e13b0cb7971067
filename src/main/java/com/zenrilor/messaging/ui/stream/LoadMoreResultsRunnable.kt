package com.zenrilor.messaging.ui.stream

/**
 * Posted to the UI thread when a load-more batch got cards: completes and hides the progress bar
 * and reloads the list so the new cards show.
 */
internal class LoadMoreResultsRunnable(private val listener: StreamListLoadMoreListener) : Runnable {
    override fun run() {
        LoadMoreReloadRunnable(LoadMoreCallback(listener)).run()
    }
}
