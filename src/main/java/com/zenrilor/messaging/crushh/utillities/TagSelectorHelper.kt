/*
 * Stores user-selected message text as a custom label on the open conversation's thread.
 * addSelectedTextAsCustomTag acts only inside a MessageListActivity on a non-group chat. It
 * registers a TagDataHandler publish listener, reads the phone number from whichever fragment type
 * is shown, and calls addCustomTag. It then calls TagDataHandler.finish and shows a snackbar.
 * addCustomTag creates, hides, links and timestamps the label, and may sync the thread's labels
 * first, then publishes timestamp data.
 */
package com.zenrilor.messaging.crushh.utillities

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import android.view.View

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ContactHelper
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.messagelist.MessageListFragment
import com.zenrilor.messaging.ui.messagelist.MessageListFragmentLegacy
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.whatsapp.fSnackL

import java.util.Calendar

/**
 * Returns without writing when context or view is null; the database opens from view.context,
 * while the thread lookup and label sync use context.
 */
fun addCustomTag(number: String, context: Context?, view: View?, tagText: String, pCalendar: Calendar) {
    run {
        if (context == null || view == null) return
        // When number equals TagDataHandler.userPhone, the fixed id -10 replaces the thread
        // lookup, so the label is stored under that id.
        val threadId = if (number != TagDataHandler.userPhone)
            Utils.getThreadId(context, number)
        else
            -10L
        val database = ContactsDatabase(view.context)
        // The returned label id drives hideLabel, labelThread and the timestamp call below.
        val labelId = database.addLabel(Label(tagText))
        database.hideLabel(labelId)
        database.labelThread(threadId, labelId)
        // Only with the synced preference set are all the thread's label ids pushed to DataSource,
        // comma-joined, e.g. [3, 7] becomes "3,7"; an empty list sends null.
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            val labelIds = database.getLabelIdsFromThread(threadId)
            val labelIdsString: String? = if (!labelIds.isEmpty()) TextUtils.join(",", labelIds) else null
            DataSource.updateConversationLabels(context, threadId, labelIdsString)
        }
        // The timestamp comes from pCalendar, which both callers below set to the current time.
        database.timeStampLabelThread(threadId, labelId, pCalendar.timeInMillis)
        TagDataHandler.publishTimestampValues(Pair(
                tagText,
                database.getTimestampTagsEvent(number, tagText, false)))
    }
}

fun addSelectedTextAsCustomTag(mContext: Context, getContext: Context, pView: View, selectedText: CharSequence) {
    if (mContext is MessageListActivity) {
        TagDataHandler()
        // Every call adds another listener; on publish it makes the activity update with a fixed
        // label string.
        TagDataHandler.addPublishListener(object : TagDataHandler.TagDataPublishListener {
            override fun tagDataPublished() {
                (mContext as MessageListActivity).updateTransactionBalance("Tag Data Contact Overview")
            }
        })
        when (val messageListFragment = mContext.fragment) {
            is MessageListFragmentLegacy -> {
                // The legacy fragment tags its conversation's first recipient number.
                if (!messageListFragment.argManager!!.isGroup) {
                    val phoneNumber = messageListFragment.mConversation.recipients.numbers[0]
                    val contact = Contact.get(phoneNumber, false, false)
                    val currentDate = Calendar.getInstance()
                    addCustomTag(phoneNumber, getContext, pView, selectedText.toString(), currentDate)
                    TagDataHandler.finish(ContactHelper.parseNumber(contact))
                    (mContext as CACompatActivity).fSnackL(
                            mContext.getString(R.string.text_added_as_tag).format(selectedText))
                }
            }
            is MessageListFragment -> {
                if (!messageListFragment.argManager!!.isGroup) {
                    // The newer fragment takes the number straight from its argument manager.
                    messageListFragment.argManager!!.let {
                        val phoneNumber = it.phoneNumbers
                        val contact = Contact.get(phoneNumber, false, false)
                        val currentDate = Calendar.getInstance()
                        addCustomTag(phoneNumber, getContext, pView, selectedText.toString(), currentDate)
                        // finish runs after addCustomTag has published, with the contact's parsed
                        // number.
                        TagDataHandler.finish(ContactHelper.parseNumber(contact))
                        (mContext as CACompatActivity).fSnackL(
                                mContext.getString(R.string.text_added_as_tag).format(selectedText))
                    }
                }
            }
        }
    }

}
