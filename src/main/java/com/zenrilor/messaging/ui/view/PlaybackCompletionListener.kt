/*
 * Releases each media player as soon as its playback completes.
 */
package com.zenrilor.messaging.ui.view

import android.media.MediaPlayer

internal object PlaybackCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) { mp.release() }
}
