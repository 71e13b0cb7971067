/*
 * Decides which message-type label the compose bar shows and whether the send button or the
 * quick-attachment toggle is visible. The MessageUtils recipient checks run on whatever thread
 * executes this Runnable, and only the view changes are posted to the activity's UI thread through
 * runOnUiThread. There are three outcomes: every recipient is a Mei user with DM enabled, a plain
 * message with no parts and no label, or MMS because of parts or a group chat with group messaging
 * on. When nothing has been typed and nothing is attached, the send button fades out, is disabled
 * and dimmed, and the attachment toggle takes its place.
 */
package com.zenrilor.messaging.ui.view

import android.view.View
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.ViewUtil

internal class MeiTypeUpdate(private val composeView: ComposeView) : Runnable {
    override fun run() {
        // Bails out before any lookup when the activity is gone or finishing, or when there is no
        // recipient provider, since both checks read its addresses.
        if (composeView.mContext == null || composeView.mContext!!.isDestroyed || composeView.mContext!!.isFinishing
            || composeView.mRecipientProvider == null
        ) {
            return
        }
        val allMeiUsers =
            MessageUtils.areAllMeiUsers(composeView.mRecipientProvider?.recipientAddresses, composeView.mContext)
        val allHaveDMEnabled =
            MessageUtils.allHaveDMEnabled(composeView.mRecipientProvider?.recipientAddresses, composeView.mContext)
        // Both flags are fixed as values before posting, so the UI block acts on the results
        // computed in this run.
        composeView.mContext!!.runOnUiThread(object : Runnable {
            override fun run() {
                // An empty address list fails this test even if both helpers returned true, so
                // that conversation falls to the else branch.
                if (composeView.mRecipientProvider != null && !composeView.mRecipientProvider?.recipientAddresses.isNullOrEmpty() && allMeiUsers && allHaveDMEnabled) {
                    composeView.mMessageType?.setText(R.string.type_mei_data)
                    if (composeView.messageEditText?.text.toString().isEmpty()) {
                        if (composeView.messageEditTextFake?.text.toString().isEmpty()) {
                            // A null partsList fails this test, so the send button is enabled as
                            // if parts existed.
                            if (composeView.partsList != null && composeView.partsList!!.isEmpty()) {
                                composeView.sendButton?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                                composeView.quickAttachmentToggle?.let { ViewUtil.fadeIn(it, 150) }
                                composeView.sendButton?.isEnabled = false
                                composeView.sendButton?.alpha = 0.5f
                                // Returns from the UI block only, which skips the enable steps
                                // below; INVISIBLE keeps the button's layout space while it is
                                // hidden.
                                return
                            }
                        }
                    }
                    composeView.sendButton?.let { ViewUtil.fadeIn(it, 150) }
                    composeView.quickAttachmentToggle?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                    composeView.sendButton?.isEnabled = true
                    composeView.sendButton?.alpha = 1f
                } else {
                    // Group conversations with group messaging enabled take the MMS branch even without parts
                    if ((composeView.partsList?.size ?: 0) <= 0 && !(composeView.mRecipientProvider != null
                                && (composeView.mRecipientProvider?.recipientAddresses?.size ?: 0) > 1
                                && CAPreferences.getBoolean(CAPreference.GROUP_MESSAGING))
                    ) {
                        // Example: one recipient and no parts clears the label, while three
                        // recipients with GROUP_MESSAGING on take the MMS branch; a null partsList
                        // counts as zero parts in this test.
                        composeView.mMessageType?.text = ""

                        if (composeView.messageEditText?.text.toString().isEmpty()) {
                            if (composeView.messageEditTextFake?.text.toString().isEmpty()) {
                                composeView.sendButton?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                                composeView.quickAttachmentToggle?.let { ViewUtil.fadeIn(it, 150) }
                                composeView.sendButton?.isEnabled = false
                                composeView.sendButton?.alpha = 0.5f
                                return
                            }
                        }
                    } else {
                        // When text is present, the button keeps the state set earlier and only
                        // the label changes.
                        composeView.mMessageType?.setText(R.string.type_mms)
                        if (composeView.messageEditText?.text.toString().isEmpty()) {
                            if (composeView.messageEditTextFake?.text.toString().isEmpty()) {
                                composeView.sendButton?.let { ViewUtil.fadeIn(it, 150) }
                                composeView.quickAttachmentToggle?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                                composeView.sendButton?.isEnabled = true
                                composeView.sendButton?.alpha = 1f
                            }
                        }
                    }
                }
            }
        })
    }
}
