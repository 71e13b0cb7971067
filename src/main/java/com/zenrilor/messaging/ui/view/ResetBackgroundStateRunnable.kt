package com.zenrilor.messaging.ui.view

import androidx.core.content.ContextCompat

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.AnimatorUtils

/**
 * Posted 2000 ms after a plain-text Mei check verdict: fades both message fields from the verdict
 * tint back to the listener's originalBGColor, then clears backGroundStateChanged.
 */
class ResetBackgroundStateRunnable(private val listener: SendTheoreticalMessageListener) : Runnable {

    override fun run() {
        val composeView = listener.composeView
        // Negative is checked before neutral, so a view flagged both fades from red; green is the
        // fallback. Each colour mirrors the tint SendTheoreticalMessageListener applied.
        val tint = when {
            composeView.isNegativeState -> R.color.red_dark
            composeView.isNeutralState -> R.color.grey_light_ultra
            else -> R.color.green_light
        }
        val fromColor = ContextCompat.getColor(composeView.context, tint)
        AnimatorUtils.changeColor(composeView.context, composeView.messageEditText, fromColor, listener.originalBGColor)
        AnimatorUtils.changeColor(composeView.context, composeView.messageEditTextFake, fromColor, listener.originalBGColor)
        // Cleared only after the fade starts, so a later verdict without a tint schedules no reset.
        composeView.backGroundStateChanged = false
    }
}
