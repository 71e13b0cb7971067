/*
 * Keeps the compose view's image layout visible only while its adapter has items, and removed
 * ranges go through the same check.
 */
package com.zenrilor.messaging.ui.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class ImageLayoutObserver(val composeView: ComposeView) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
        // A null adapter counts as zero items. When there are no items, the hide is posted with a
        // 1 ms delay instead of being done at once.
        if (composeView.adapter?.itemCount ?: 0 > 0) {
            composeView.imageLayout?.visibility = View.VISIBLE
        } else {
            composeView.imageLayout?.postDelayed(ImageLayoutHideRunnable(this),1)
        }
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        onChanged()
    }
}
