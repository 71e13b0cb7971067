/*
 * Callback run after a batch of stream cards is fetched during background loading. If no message
 * produced a successful result, it pulls up to ten more unprocessed messages and fetches again
 * with itself as the listener. Otherwise it posts another load to the UI thread and resets the
 * loader's counters.
 */
package com.zenrilor.messaging.ui.stream

import android.database.Cursor
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.interfaces.StreamResultsResponseListener

class StreamListLoadMoreInSilentListener(val loader: StreamListLoader, var messages: Cursor?) : StreamResultsResponseListener {
    override fun onDone() {
        // Zero successes means nothing showable came back, so scanning continues through further
        // unprocessed messages.
        if (loader.messagesProcessedWithSuccessResults < 1) {
            closeSilent(messages)
            messages = DataSource.getAllNonProcessedMessages(loader.activity!!, loader.argManager.conversationId, 10)
            if (messages!!.count > 0)
                loader.fetchStreamCards(messages!!, this)
            else {
                closeSilent(messages)
            }
        } else {
            closeSilent(messages)

            if (!loader.activity!!.isFinishing) {
                if (!loader.activity!!.isDestroyed) {
                    loader.activity!!.runOnUiThread(StreamListLoadMoreInSilentRunnable(this))
                    loader.isLoading = false

                    loader.messagesProcessedWithSuccessResults = 0
                    loader.messagesProcessed = 0
                    loader.messagesProcessedWithResults = 0
                }
            }
        }
    }
}
