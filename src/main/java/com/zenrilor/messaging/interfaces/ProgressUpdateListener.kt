/*
 * Callback contract for reporting integer progress and then signalling completion.
 */
package com.zenrilor.messaging.interfaces

interface ProgressUpdateListener {
    fun onProgressUpdate(progress: Int)
    fun onDone()
}
