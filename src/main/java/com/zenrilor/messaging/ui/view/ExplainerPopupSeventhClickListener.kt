package com.zenrilor.messaging.ui.view

import android.view.View

internal class ExplainerPopupSeventhClickListener(private val callback: SendTheoreticalMessageCallback) : View.OnClickListener {

    override fun onClick(v: View) {
        // Same action as the other explainer listeners: opens the explainer popup.
        callback.composeView.showExplainerPopup()
    }
}
