/*
 * Reads the conversation's notificationsEnabled preference on the current thread and hands it to
 * the UI thread to update the menu.
 */
package com.zenrilor.messaging.ui.messagelist

import android.view.Menu

class NotificationsMenuRunnable(val fragment: MessageListFragment, val menu: Menu) : Runnable {

    override fun run() {
        fragment.mContext.runOnUiThread(NotificationsMenuItemRunnable(this, fragment.mConversationPrefs.notificationsEnabled))
    }
}
