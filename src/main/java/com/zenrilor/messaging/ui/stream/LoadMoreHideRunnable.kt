/*
 * Ends a load-more pass on screen by hiding the loader's optimization progress view and stopping
 * its swipe-to-refresh spinner.
 */
package com.zenrilor.messaging.ui.stream

import com.zenrilor.messaging.utils.ViewUtil

internal class LoadMoreHideRunnable(private val callback: LoadMoreCallback) : Runnable {
        override fun run() {
            ViewUtil.hideViews(callback.getLoader().binding.progressOptimization)
            callback.getLoader().binding.swipeToRefresh.isRefreshing = false
        }
    }
