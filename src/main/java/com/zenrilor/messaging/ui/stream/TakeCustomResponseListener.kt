/*
 * Click listener that only hides the soft keyboard for the given emoji edit text, using the stream
 * item view's context.
 */
package com.zenrilor.messaging.ui.stream

import android.view.View
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.ui.view.MAEmojiEditText

class TakeCustomResponseListener(private val holder: StreamViewHolder, private val edittext: MAEmojiEditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        KeyboardUtils.hide(holder.itemView.context, edittext)
    }
}
