package com.zenrilor.messaging.ui.view

/**
 * What the Mei check's colour reset (SendTheoreticalColorRunnable) and the explainer popup
 * listeners need from the check that asked: the compose view whose fields were tinted and the
 * colour they fade back to. SendTheoreticalMessageListener is the one that provides them.
 */
interface SendTheoreticalMessageCallback {
    val composeView: ComposeView
    val originalBGColor: Int
}
