/*
 * Starts the compose view's chronometer the first time text is typed in a legacy conversation, and
 * records the start time from elapsed realtime.
 */
package com.zenrilor.messaging.ui.view

import android.os.SystemClock

internal class StartTimerRunnable(private val watcher: MessageTextWatcher, private val length: Int) : Runnable {
    override fun run() {
        // mStarted stops the timer from being restarted. Empty text or a missing legacy
        // conversation leaves the timer untouched.
        if (watcher.composeView.mConversationLegacy != null && !watcher.composeView.mStarted && length > 0) {
            watcher.composeView.startedMillis = SystemClock.elapsedRealtime()
            watcher.composeView.setChronometerRunning(true)
            watcher.composeView.mStarted = true
            watcher.composeView.mStoped = false
        }
    }
}
