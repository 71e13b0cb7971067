package com.zenrilor.messaging.ui.stream

import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.view.CATextView

/**
 * Handle text color refresh from the current theme
 *
 * @property parentLayout The view who is refreshing
 * @property isMe Whether the bubble is from me or not (to set text colors on right color)
 */
internal class UnifiedAdTextColorRefresher(private val parentLayout: CircularRevealCardView, private val isMe: Boolean) : LiveView {
    /**
     * The title gets the primary tone and the content and footer the secondary one. Sent bubbles
     * use on-color tones and received ones on-background tones. The link_title, link_content and
     * link_footer ids must all exist under parentLayout.
     */
    override fun refresh(value: String) {
        parentLayout.apply {
            // Change text colors
            this.findViewById<CATextView>(R.id.link_title).setTextColor(if (isMe) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
            this.findViewById<CATextView>(R.id.link_content).setTextColor(if (isMe) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
            this.findViewById<CATextView>(R.id.link_footer).setTextColor(if (isMe) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
        }
    }
}
