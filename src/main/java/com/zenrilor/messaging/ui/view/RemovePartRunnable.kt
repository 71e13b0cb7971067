/*
 * Shows a compression-failed toast, then removes the part at index from the compose view's list
 * and tells the adapter about the removed item.
 */
package com.zenrilor.messaging.ui.view

import android.widget.Toast

import com.zenrilor.messages.improved.R

internal class RemovePartRunnable(private val index: Int, private val composeView: ComposeView) : Runnable {
    override fun run() {
        Toast.makeText(composeView.mContext, composeView.context.getString(R.string.failed_compress), Toast.LENGTH_LONG).show()
        try {
            composeView.partsList?.removeAt(index)
            composeView.adapter?.notifyItemRemoved(index)
        } catch (ioobe: IndexOutOfBoundsException) {
            composeView.partsList?.remove(null)
            composeView.adapter?.notifyDataSetChanged()
        }
    }
}
