/*
 * Loads the user's own contact on the calling thread, then binds its avatar, name and uri on the
 * UI thread; a null activity skips binding.
 */
package com.zenrilor.messaging.ui.stream

import androidx.fragment.app.FragmentActivity

import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.ui.view.AvatarView

internal class AvatarBindTask(private val activity: FragmentActivity?, private val avatar: AvatarView) : Runnable {
    override fun run() {
        val me = Contact.getMe(false, false)
        activity?.runOnUiThread { this.avatar.apply { setImageDrawable(me.getAvatar(this.context, null)); setContactName(me.name); assignContactUri(me.uri) } }
    }
}
