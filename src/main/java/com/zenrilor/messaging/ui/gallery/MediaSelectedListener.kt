/*
 * Receives MediaGridAdapter's taps through onSelected and its long presses through onStartDrag.
 */
package com.zenrilor.messaging.ui.gallery

interface MediaSelectedListener {
    fun onSelected(messages: List<MediaMessage>, position: Int)
    fun onStartDrag(position: Int)
}
