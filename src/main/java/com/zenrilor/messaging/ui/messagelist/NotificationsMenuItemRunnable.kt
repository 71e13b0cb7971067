/*
 * Sets the notifications menu item's title and icon on the UI thread: the plain ones when
 * notifications are enabled, the off or muted ones otherwise.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messages.improved.R

class NotificationsMenuItemRunnable(val parent: NotificationsMenuRunnable, val notificationsEnabled: Boolean) : Runnable {

    override fun run() {
        parent.menu.findItem(R.id.menu_notifications)
            .setTitle(if (notificationsEnabled) R.string.menu_notifications else R.string.menu_notifications_off)
        parent.menu.findItem(R.id.menu_notifications)
            .setIcon(if (notificationsEnabled) R.drawable.ic_notifications else R.drawable.ic_notifications_muted)
    }
}
