/*
 * Reacts to each edit of the message text. It updates the compose view's SMS segment counter and
 * enables or dims the send button, based on whether there is text or an attached part. When the
 * stats preference is on, it passes the current length to a background task that may start the
 * compose timer.
 */
package com.zenrilor.messaging.ui.view

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference

internal class MessageTextWatcher(val composeView: ComposeView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val length = s.length

        // Counter is based on 160-character SMS segments
        var remaining: Int
        var messages: Int
        when {
            // From 150 to 160 characters only the number left is shown, so 155 gives "5". Below
            // 150 the counter is blank.
            length in 150..160 -> {
                remaining = 160 - length
                composeView.mLetterCount?.text = "" + remaining
            }
            // Example: 170 characters gives 160 - 10 = 150 of 2 messages, "150/2"; exactly 320
            // gives "0/2".
            length > 160 -> {
                remaining = (160 - length % 160) % 160
                // This rounds up: 161 to 320 characters count as 2 messages, and 321 counts as 3.
                messages = (length + 159) / 160
                composeView.mLetterCount?.text = "$remaining" + "/" + messages
            }
            else -> composeView.mLetterCount?.text = ""
        }

        // Typed text or at least one part is enough to enable sending. A null parts list counts as
        // empty.
        if (length > 0 || composeView.partsList?.size ?: 0 > 0) {
            composeView.messageTypeContainer?.visibility = View.GONE
            composeView.sendButton?.isEnabled = true
            composeView.sendButton?.alpha = 1f
        } else {
            composeView.messageTypeContainer?.visibility = View.VISIBLE
            composeView.sendButton?.isEnabled = false
            composeView.sendButton?.alpha = 0.5f
        }

        if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
            // Runs on the app's executor, off this callback, with the length taken at this edit.
            MessagingApp.getApplication().mExecutor.execute(StartTimerRunnable(this, length))
        }
    }

    override fun afterTextChanged(s: Editable) = Unit
}
