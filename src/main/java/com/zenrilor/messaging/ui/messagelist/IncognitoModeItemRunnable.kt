/*
 * UI-thread step that adjusts the incognito menu item using the user id found by
 * IncognitoModeRunnable.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messages.improved.R

class IncognitoModeItemRunnable(val parent: IncognitoModeRunnable, val userId: Int) : Runnable {

    override fun run() {
        // Both branches hide the item; only a found id, anything but -1, also sets icon and title
        // from argManager's isIncognito.
        if (userId != -1) {
            parent.incognitoMode.isVisible = false
            parent.incognitoMode.setIcon(if (parent.fragment.argManager!!.isIncognito) R.drawable.ic_incognito else R.drawable.ic_incognito_off)
            parent.incognitoMode.setTitle(if (parent.fragment.argManager!!.isIncognito) R.string.menu_incognito_off else R.string.menu_incognito)
        } else {
            parent.incognitoMode.isVisible = false
        }
    }
}
