/*
 * Stops the swipe-to-refresh spinner of the loader reached through the callback; it touches a
 * view, so it belongs on the UI thread.
 */
package com.zenrilor.messaging.ui.stream

internal class LoadMoreStopRefreshRunnable(private val callback: LoadMoreCallback) : Runnable {
        override fun run() {
            callback.getLoader().binding.swipeToRefresh.isRefreshing = false
        }
    }
