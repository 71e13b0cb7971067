package com.zenrilor.messaging.ui.stream

import android.view.View

import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.view.CATextView

/**
 * Handle text color refresh from the current theme
 *
 * @property view The view who is refreshing
 * @property isMe Whether the bubble is from me or not (to set text colors on right color)
 */
internal class AskOthersTextColorRefresher(private val view: View, private val isMe: Boolean) : LiveView {
    /**
     * Sent bubbles use on-color text and received ones use on-background text, so the title
     * contrasts with the fill. The add_title view must exist under view.
     */
    override fun refresh(value: String) {
        view.apply {
            // Change text colors
            this.findViewById<CATextView>(R.id.add_title).setTextColor(if (isMe) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
        }
    }
}
