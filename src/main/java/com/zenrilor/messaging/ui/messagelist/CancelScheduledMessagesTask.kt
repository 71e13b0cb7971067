/*
 * Runnable that cancels the scheduled messages for the menu listener's current message item, built
 * from -1L and that item's id; mMsgItem must be set before run, or !! throws.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.common.utils.ScheduledMessageUtils

class CancelScheduledMessagesTask(val listener: MessageListFragment.MsgListMenuClickListener) : Runnable {

    override fun run() {
        val scheduledMessageUtils = ScheduledMessageUtils(listener.fragment.mContext, -1L, listener.mMsgItem!!.id)
        scheduledMessageUtils.cancelScheduledMessages()
    }
}
