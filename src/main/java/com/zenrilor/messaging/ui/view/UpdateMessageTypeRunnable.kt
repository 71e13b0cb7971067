/*
 * Refreshes the compose view's message-type label and send controls from the current conversation
 * and draft. run queries the conversation on whatever thread calls it, then applies the label text
 * and the swap between the send button and the quick-attachment toggle on the UI thread through
 * the activity. Three cases are distinguished: a data message, an MMS (parts, or a group when
 * group messaging is enabled), and a plain message.
 */
package com.zenrilor.messaging.ui.view

import android.view.View
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.utils.ViewUtil

class UpdateMessageTypeRunnable(
    private val composeView: ComposeView
) : Runnable {


    /**
     * Does nothing when the activity is missing, finishing or destroyed, or when no legacy
     * conversation is set.
     */
    override fun run() {
        val context = composeView.mContext

        if (context != null && !context.isDestroyed && !context.isFinishing && composeView.mConversationLegacy != null) {
            // Evaluated before runOnUiThread, so the lookup runs on the calling thread and only
            // its result enters the UI block. A null result counts as not a data message.
            val dataMessage = composeView.mConversationLegacy?.willBeDataMessage()
            context.runOnUiThread {
                if (dataMessage == true) {
                    composeView.mMessageType?.setText(R.string.type_mei_data)
                    // The draft counts as empty only when both the visible and the fake edit text
                    // are empty. With a null partsList, the else branch runs and send is enabled
                    // even for an empty draft.
                    val messageTextEmpty = composeView.messageEditText?.text.toString().length == 0 && composeView.messageEditTextFake?.text.toString().length == 0
                    if (messageTextEmpty && composeView.partsList != null && composeView.partsList!!.isEmpty()) {
                        // An empty draft hides and disables send, dimming it to half opacity, and
                        // shows the quick-attachment toggle in its place.
                        composeView.sendButton?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                        composeView.quickAttachmentToggle?.let { ViewUtil.fadeIn(it, 150) }
                        composeView.sendButton?.isEnabled = false
                        composeView.sendButton?.alpha = .5f
                    } else {
                        composeView.sendButton?.let { ViewUtil.fadeIn(it, 150) }
                        composeView.quickAttachmentToggle?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                        composeView.sendButton?.isEnabled = true
                        composeView.sendButton?.alpha = 1.0f
                    }
                } else if ((composeView.partsList?.size ?: 0) > 0 || (composeView.mConversationLegacy?.recipients?.size ?: 0) > 1 && CAPreferences.getBoolean(
                        CAPreference.GROUP_MESSAGING
                    )
                ) {
                    // Reached when there is at least one part, or when there is more than one
                    // recipient and GROUP_MESSAGING is on, because && binds tighter than ||. For
                    // example, no parts, three recipients and the preference off fall through to
                    // the plain branch.
                    composeView.mMessageType?.setText(R.string.type_mms)
                    val messageTextEmpty = composeView.messageEditText?.text.toString().length == 0 && composeView.messageEditTextFake?.text.toString().length == 0
                    // Attachments alone allow sending. With text present, neither case matches and
                    // the controls keep their current state.
                    if (messageTextEmpty && (composeView.partsList?.size ?: 0) > 0) {
                        composeView.sendButton?.let { ViewUtil.fadeIn(it, 150) }
                        composeView.quickAttachmentToggle?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                        composeView.sendButton?.isEnabled = true
                        composeView.sendButton?.alpha = 1.0f
                    } else if (messageTextEmpty) {
                        composeView.sendButton?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                        composeView.quickAttachmentToggle?.let { ViewUtil.fadeIn(it, 150) }
                        composeView.sendButton?.isEnabled = false
                        composeView.sendButton?.alpha = .5f
                    }
                } else {
                    // For a plain message the label is cleared, and the send controls change only
                    // when the draft is empty.
                    composeView.mMessageType?.setText("")
                    val messageTextEmpty = composeView.messageEditText?.text.toString().length == 0 && composeView.messageEditTextFake?.text.toString().length == 0
                    if (messageTextEmpty) {
                        composeView.sendButton?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                        composeView.quickAttachmentToggle?.let { ViewUtil.fadeIn(it, 150) }
                        composeView.sendButton?.isEnabled = false
                        composeView.sendButton?.alpha = .5f
                    }
                }
            }
        }
    }

}
