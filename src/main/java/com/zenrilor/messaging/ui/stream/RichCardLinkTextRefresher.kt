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
internal class RichCardLinkTextRefresher(private val view: View, private val isMe: Boolean) : LiveView {
    /**
     * The title gets the primary tone and the content and footer the secondary one. Sent bubbles
     * use on-color tones, received ones on-background tones. All three ids must exist under view.
     */
    override fun refresh(value: String) {
        view.apply {
            // Change text colors
            this.findViewById<CATextView>(R.id.link_title).setTextColor(if (isMe) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
            this.findViewById<CATextView>(R.id.link_content).setTextColor(if (isMe) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
            this.findViewById<CATextView>(R.id.link_footer).setTextColor(if (isMe) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
        }
    }
}
