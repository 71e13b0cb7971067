package com.zenrilor.messaging.ui.stream

/**
 * Gives the load-more UI runnables (LoadMoreHideRunnable, LoadMoreReloadRunnable,
 * LoadMoreStopRefreshRunnable) the loader of the StreamListLoadMoreListener whose batch ended.
 */
internal class LoadMoreCallback(private val listener: StreamListLoadMoreListener) {
    fun getLoader(): StreamListLoader = listener.loader
}
