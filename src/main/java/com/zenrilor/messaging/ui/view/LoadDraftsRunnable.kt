/*
 * Deletes the drafts of the compose view's current conversation, then posts a tab reset to the UI
 * thread.
 */
package com.zenrilor.messaging.ui.view

import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.ui.base.CACompatActivity

class LoadDraftsRunnable(private val composeView: ComposeView, val activity: CACompatActivity) : Runnable {
    override fun run() {
        val draftsDeleted = composeView.mConversation?.let { DataSource.deleteDrafts(activity, it.id) }

        // A null mConversation leaves draftsDeleted null, so there is nothing to delete and the
        // tab reset is skipped.
        if (draftsDeleted != null) {
            activity.runOnUiThread(LoadDraftsResetTabsRunnable(this))
        }
    }
}
