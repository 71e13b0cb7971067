/*
 * Owns the cursor behind StreamListAdapter and swaps it when new messages arrive. It closes the
 * old cursor and sends the smallest fitting change notice, based on item counts before and after
 * the swap.
 */
package com.zenrilor.messaging.ui.stream

import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.messaging.common.CursorUtil
import com.zenrilor.messaging.ui.activities.MainActivity

class StreamListDataProvider(private val adapter: StreamListAdapter, private val fragment: StreamListFragment, initialCursor: Cursor) {
    var messages = initialCursor
        private set

    private val activity: MainActivity by lazy { fragment.activity as MainActivity }

    fun addMessage(recycler: RecyclerView, newMessages: Cursor) {
        // Read before the swap because itemCount counts the current cursor, plus the create card.
        val originalSize = adapter.itemCount
        CursorUtil.closeSilent(this.messages)
        this.messages = newMessages
        val newSize = adapter.itemCount

        if (originalSize == newSize) {
            // Same size: only the last position, the create card, is refreshed.
            adapter.notifyItemChanged(newSize - 1)
        } else if (originalSize > newSize) {
            adapter.notifyDataSetChanged()
        } else {
            // Growth: with an original count of 4 and a new count of 6, row 4, just above the
            // card, is refreshed, and 2 rows are reported inserted at position 0.
            val focusIndex = newSize - 1 - 1
            if (focusIndex >= 0) {
                adapter.notifyItemChanged(focusIndex)
            }
            adapter.notifyItemRangeInserted(0, newSize - originalSize)
        }
    }
}
