package com.zenrilor.messaging.ui.stream

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Watches the ad MediaView's children: an image the ad SDK adds gets adjustViewBounds, so the
 * fitted image sets the media view's height instead of leaving empty bands around it.
 */
internal class HierarchyChangeListener : ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewAdded(parent: View, child: View) {
        if (child is ImageView) {
            child.adjustViewBounds = true
        }
    }

    override fun onChildViewRemoved(parent: View, child: View) {
        // A removed child leaves the media view, so there is nothing of it to restore.
    }
}
