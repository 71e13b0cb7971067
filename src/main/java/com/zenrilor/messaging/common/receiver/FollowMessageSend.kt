package com.zenrilor.messaging.common.receiver

import android.os.Parcelable
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.zenrilor.messaging.ui.view.ComposeView

/**
 * The send form that takes a follow listener in place of the sent-status parcelable: the message
 * goes out through the library's own send, then the listener hears the thread it went to, as the
 * compose view tells its own listener after a send.
 */
fun Transaction.sendNewMessage(message: Message, threadId: Long,
                               followListener: ComposeView.OnFollowMessageSendListener?,
                               deliveredParcelable: Parcelable?) {
    sendNewMessage(message, threadId, null as Parcelable?, deliveredParcelable)
    followListener?.onFollowSend(threadId)
}
