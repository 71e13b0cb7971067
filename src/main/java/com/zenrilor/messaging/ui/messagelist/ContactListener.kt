/*
 * Refreshes the fragment's conversation title when an updated contact's number is one of this
 * conversation's numbers, then always hands a redraw to the UI thread.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.DataSource

class ContactListener(val fragment: MessageListFragment) : Contact.UpdateListener {

    override fun onUpdate(contact: Contact?) {
        // Any null among contact, number, argManager or phoneNumbers makes the test false, so the
        // title stays as it was.
        if (contact?.number?.let { number -> fragment.argManager?.phoneNumbers?.contains(number) } == true) {
            fragment.conversationTitle = DataSource.getConversation(
                fragment.mContext, fragment.argManager!!.conversationId)?.title!!
        }
        fragment.mContext.runOnUiThread(ContactUpdateRunnable(this))
    }
}
