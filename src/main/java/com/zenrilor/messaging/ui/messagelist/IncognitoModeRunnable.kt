/*
 * Looks up the active user id for the contact's number, formatted by Utils, in ContactsDatabase.
 * It then passes that id to IncognitoModeItemRunnable on the UI thread, which reads -1 as no user.
 */
package com.zenrilor.messaging.ui.messagelist

import android.view.MenuItem
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.utils.Utils

class IncognitoModeRunnable(val fragment: MessageListFragment, val contact: Contact, val incognitoMode: MenuItem) : Runnable {

    override fun run() {
        val userId = ContactsDatabase(fragment.mContext).getActiveUserIDbyNumber(Utils.getExactFormattedPhoneNumber(contact.number, fragment.mContext))
        fragment.mContext.runOnUiThread(IncognitoModeItemRunnable(this, userId))
    }
}
