/*
 * Callback for a user-triggered load-more. It keeps fetching batches of up to ten unprocessed
 * messages until one yields a successful card, or reports that none remain. On success it posts
 * result and reset runnables to the UI thread and clears the counters. It then starts silent
 * loading so further batches continue in the background.
 */
package com.zenrilor.messaging.ui.stream

import android.database.Cursor
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.interfaces.StreamResultsResponseListener
import com.zenrilor.messaging.utils.Console

class StreamListLoadMoreListener(val loader: StreamListLoader, var messages: Cursor?) : StreamResultsResponseListener {
    override fun onDone() {
        if (loader.messagesProcessedWithSuccessResults < 1) {
            closeSilent(messages)
            messages = DataSource.getAllNonProcessedMessages(loader.activity!!, loader.argManager.conversationId, 10)
            if (messages!!.count > 0)
                loader.fetchStreamCards(messages!!, this)
            else {
                closeSilent(messages)
                loader.isLoading = false
                val act = loader.activity!!
                act.runOnUiThread(LoadMoreNoMessagesRunnable(this))
                Console.showSnackBar(loader.activity, "No more messages to stream", 3, true, null, null)
            }
        } else {
            closeSilent(messages)
            loader.activity!!.runOnUiThread(LoadMoreResultsRunnable(this))
            if (!loader.activity!!.isFinishing) {
                if (!loader.activity!!.isDestroyed) {
                    loader.activity!!.runOnUiThread(LoadMoreResetRunnable(this))
                    loader.isLoading = false

                    // The counters are cleared before loadMoreInSilent so the silent listener's
                    // success check starts from zero.
                    loader.messagesProcessedWithSuccessResults = 0
                    loader.messagesProcessed = 0
                    loader.messagesProcessedWithResults = 0

                    loader.loadMoreInSilent()
                }
            }
        }
    }
}
