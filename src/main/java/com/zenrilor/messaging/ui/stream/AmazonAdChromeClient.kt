package com.zenrilor.messaging.ui.stream

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Logs ad js console messages that carry the "MAGIC" prefix
 */
class AmazonAdChromeClient : WebChromeClient() {
    override fun onConsoleMessage(cmsg: ConsoleMessage): Boolean {
        // check prefix
        return if (cmsg.message().startsWith("MAGIC")) {
            // Five is the length of "MAGIC". Returning true marks the message handled, and other
            // messages get default handling.
            val msg = cmsg.message().substring(5) // strip off prefix
            Log.d(StreamListLoader.TAG, msg)
            true
        } else false
    }
}
