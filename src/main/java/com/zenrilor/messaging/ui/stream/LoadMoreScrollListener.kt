/*
 * Starts another load when the list is scrolled back to its top. On each scroll event, if the
 * loader is not already loading and position 0 is visible or fully visible, it turns the refresh
 * spinner on through the UI thread and runs loadMore on a new background thread.
 */
package com.zenrilor.messaging.ui.stream

import androidx.recyclerview.widget.RecyclerView

class LoadMoreScrollListener(private val loader: StreamListLoader) :
    RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Requires loader.manager to be set; each !! throws NullPointerException when it is null.
        loader.manager!!.childCount
        loader.manager!!.itemCount
        loader.manager!!.findFirstVisibleItemPosition()
        if (!loader.isLoading
            && ((loader.manager!!.findFirstVisibleItemPosition() == 0) || (loader.manager!!.findFirstCompletelyVisibleItemPosition() == 0))
        ) {
            // Skipped when the loader has no activity, but loadMore below still runs.
            if (loader.activity != null) loader.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    loader.binding.swipeToRefresh.isRefreshing = true
                }
            })
            Thread(object : Runnable {
                override fun run() {
                    loader.loadMore()
                }
            }).start()
        }
    }
}
