/*
 * Hides the compose view's image layout; if that layout is null, nothing happens.
 */
package com.zenrilor.messaging.ui.view

import android.view.View

internal class ImageLayoutHideRunnable(private val observer: ImageLayoutObserver) : Runnable {
    override fun run() { observer.composeView.imageLayout?.visibility = View.GONE }
}
