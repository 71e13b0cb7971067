/*
 * Decides the compose bar's message-type label and the send-button state from the conversation's
 * contacts, checking that all of them are Mei users with RCS enabled. Contacts come from
 * DataSource.getContactsOrInsert on whatever thread runs this Runnable, and only the view updates
 * are posted to the UI thread. When the RCS check fails, the label becomes SMS or MMS, with MMS
 * chosen for attached parts or for a multi-recipient group with group messaging on. The send
 * button gives way to the attachment toggle only when both text fields are empty and, on the RCS
 * path, the parts list is empty.
 */
package com.zenrilor.messaging.ui.view

import android.view.View
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.utils.ViewUtil

internal class RcsTypeUpdate(private val composeView: ComposeView) : Runnable {
    override fun run() {
        // This guard covers only the activity, which both the lookup and the UI post need; a null
        // recipient provider does not stop the run.
        if (composeView.mContext == null || composeView.mContext!!.isDestroyed || composeView.mContext!!.isFinishing
        ) {
            return
        }
        // Overwrites the shared contacts field on every run; a null conversation passes null phone
        // numbers to the lookup.
        composeView.contacts = DataSource.getContactsOrInsert(
            composeView.mContext!!.applicationContext, composeView.mConversation
                ?.phoneNumbers
        )
        val allMeiUsers = ComposeView.areAllMeiUsers(composeView.contacts)
        val allHaveRCSEnabled = ComposeView.allHaveRCSEnabled(composeView.contacts)
        // The two flags are fixed before posting, so the UI block reflects the contacts read in
        // this run.
        composeView.mContext!!.runOnUiThread(object : Runnable {
            override fun run() {
                // The RCS test reads the conversation's phone numbers, while the group test in the
                // else branch reads the recipient provider's addresses.
                if (composeView.mConversation?.phoneNumbers != null && !composeView.mConversation?.phoneNumbers!!
                        .isEmpty() && allMeiUsers && allHaveRCSEnabled
                ) {
                    composeView.mMessageType?.setText(R.string.type_mei_data)
                    if (composeView.messageEditText?.text.toString().isEmpty()) {
                        if (composeView.messageEditTextFake?.text.toString().isEmpty()) {
                            // With a null partsList this test fails, so the send button stays
                            // enabled.
                            if (composeView.partsList != null && composeView.partsList!!.isEmpty()) {
                                composeView.sendButton?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
                                composeView.quickAttachmentToggle?.let { ViewUtil.fadeIn(it, 150) }
                                composeView.sendButton?.isEnabled = false
                                composeView.sendButton?.alpha = 0.5f
                                // Ends the UI block early so that the enable steps below do not
                                // undo the disabled state.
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
                        // Example: one recipient, no parts and empty inputs give the SMS label and
                        // a hidden send button, disabled at half alpha; a null partsList counts as
                        // zero parts here.
                        composeView.mMessageType?.setText(R.string.type_sms)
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
                        // With typed text the send button keeps its current state; only the label
                        // switches to MMS.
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
