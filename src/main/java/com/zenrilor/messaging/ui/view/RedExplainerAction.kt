package com.zenrilor.messaging.ui.view

import android.view.View

/**
 * The "details" action of the snackbar shown the first time the Mei check answers RED as plain
 * text: opens the explainer popup of the compose view that asked.
 */
class RedExplainerAction(private val listener: SendTheoreticalMessageListener) : View.OnClickListener {

    override fun onClick(v: View) {
        listener.composeView.showExplainerPopup()
    }
}
