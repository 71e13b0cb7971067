package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.view.View

import com.zenrilor.ThemeManager
import com.zenrilor.messaging.interfaces.LiveView

/**
 * Handle bubble color/resource refresh from the current theme
 *
 * @property view The view who is refreshing
 * @property isMe Whether the bubble is from me or not
 */
internal class AskOthersBubbleRefresher(private val view: View, private val isMe: Boolean) : LiveView {
    override fun refresh(value: String) {
        view.apply {
            // Change bubble resource
            this.setBackgroundResource(if (isMe) ThemeManager.getSentBubbleRes() else ThemeManager.getReceivedBubbleRes())
            // The tint must come after setBackgroundResource, which replaces the drawable.
            // SRC_ATOP keeps the bubble shape's alpha and recolors only its opaque pixels.
            this.background.setColorFilter(if (isMe) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
        }
    }
}
