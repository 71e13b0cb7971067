package com.zenrilor.messaging.ui.messagelist

import android.database.Cursor
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds the cursor of MessageListAdapter: the conversation's messages, oldest first, so the newest
 * message is the last row.
 */
class MessageListDataProvider(
    private val adapter: MessageListAdapter,
    private val fragment: MessageListFragment,
    initialCursor: Cursor
) {
    var messages = initialCursor
        private set

    /**
     * Swaps in a fresh cursor of the same conversation and closes the old one. Rows added at the
     * end are inserted and the row before them is rebound, since its grouping with the next
     * message may change; any other change rebinds the whole list. When the newest message was on
     * screen before, the list follows to the new newest message.
     */
    fun addMessage(recycler: RecyclerView, newMessages: Cursor) {
        // Sizes come from adapter.itemCount, so the old size must be read before the swap.
        val originalSize = adapter.itemCount
        val manager = recycler.layoutManager as? LinearLayoutManager
        val wasAtBottom = manager == null || originalSize == 0 ||
                manager.findLastVisibleItemPosition() >= originalSize - 1

        val oldMessages = messages
        messages = newMessages
        if (oldMessages !== newMessages) {
            try {
                oldMessages.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val newSize = adapter.itemCount

        if (newSize > originalSize) {
            if (originalSize > 0) {
                adapter.notifyItemChanged(originalSize - 1)
            }
            adapter.notifyItemRangeInserted(originalSize, newSize - originalSize)
            if (wasAtBottom && fragment.isAdded) {
                recycler.scrollToPosition(newSize - 1)
            }
        } else {
            adapter.notifyDataSetChanged()
        }
    }
}
