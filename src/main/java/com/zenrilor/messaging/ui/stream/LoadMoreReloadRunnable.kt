/*
 * Sets the loader's optimization progress to 100 with the second argument true, hides that view,
 * then calls loadMessages(false) on the loader reached through the callback.
 */
package com.zenrilor.messaging.ui.stream

import com.zenrilor.messaging.utils.ViewUtil

internal class LoadMoreReloadRunnable(private val callback: LoadMoreCallback) : Runnable {
        override fun run() {
            callback.getLoader().binding.progressOptimization.setProgress(
                100,
                true
            )
            ViewUtil.hideViews(callback.getLoader().binding.progressOptimization)
            callback.getLoader().loadMessages(false)
        }
    }
