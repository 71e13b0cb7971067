/*
 * Runs on the app executor after a successful poll and deletes each selected message through the
 * fragment. It then posts a step to the UI thread that leaves multi-select mode after a delay.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.utils.Utils

class DeleteSelectedMessagesTask(val parent: PollingResponseListener) : Runnable {

    override fun run() {
        // Iterates over the values of the adapter's selected-items sparse array, as extracted by
        // Utils.
        for (message in Utils.getValuesFromSparseArrayMessagesNew(
            parent.fragment.messageListLoader.adapter!!.selectedItems)
            ) {
            val size = parent.fragment.messageListLoader.adapter!!.selectedItems.size()
            var position = -1
            // Keeps the largest selected key in position; for keys 3, 7, 5 it goes -1 to 3, then
            // 7, then stays 7.
            for (index in 0 until size) {
                val key = parent.fragment.messageListLoader.adapter!!.selectedItems.keyAt(index)
                if (position == -1 || key > position) position = key.toInt()
            }
            parent.fragment.deleteMessageItem(message)
        }
        parent.fragment.mContext.runOnUiThread(DelayedDisableRunnable(this))
    }
}
