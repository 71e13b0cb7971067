/*
 * Animates both the real and the fake message edit text between a color for the compose view's
 * current state and the callback's original background color. It then clears the
 * background-state-changed flag.
 */
package com.zenrilor.messaging.ui.view

import androidx.core.content.ContextCompat

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.AnimatorUtils

class SendTheoreticalColorRunnable(private val callback: SendTheoreticalMessageCallback) : Runnable {
    override fun run() {
        when {
            // The negative state is checked first, so it wins if both checks would be true.
            // Negative uses red, neutral uses white, and any other state uses green.
            callback.composeView.isNegativeState() -> {
                // Both fields get the same pair of colors, so they change color in step.
                AnimatorUtils.changeColor(callback.composeView.context, callback.composeView.messageEditText, ContextCompat.getColor(callback.composeView.context, R.color.red_dark), callback.originalBGColor)
                AnimatorUtils.changeColor(callback.composeView.context, callback.composeView.messageEditTextFake, ContextCompat.getColor(callback.composeView.context, R.color.red_dark), callback.originalBGColor)
            }
            callback.composeView.isNeutralState() -> {
                AnimatorUtils.changeColor(callback.composeView.context, callback.composeView.messageEditText, ContextCompat.getColor(callback.composeView.context, R.color.white_holo), callback.originalBGColor)
                AnimatorUtils.changeColor(callback.composeView.context, callback.composeView.messageEditTextFake, ContextCompat.getColor(callback.composeView.context, R.color.white_holo), callback.originalBGColor)
            }
            else -> {
                AnimatorUtils.changeColor(callback.composeView.context, callback.composeView.messageEditText, ContextCompat.getColor(callback.composeView.context, R.color.green_light), callback.originalBGColor)
                AnimatorUtils.changeColor(callback.composeView.context, callback.composeView.messageEditTextFake, ContextCompat.getColor(callback.composeView.context, R.color.green_light), callback.originalBGColor)
            }
        }

        // This is cleared in every branch, after both color changes have been started.
        callback.composeView.setBackGroundStateChanged(false)
    }
}
