/*
 * Builds the fixed page list for a message screen pager. Each constructor fills the list once: a
 * stream page goes first when the MESSAGING_STREAM preference is on, then the conversation's
 * message page. getItem and getCount read that list, and getItemPosition looks a fragment up in it
 * so the pager can keep or drop pages.
 */
package com.zenrilor.messaging.ui.messagelist

import android.net.Uri

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.RowIdsParcelable
import com.zenrilor.messaging.ui.stream.StreamListFragment
import com.zenrilor.messaging.ui.stream.StreamListManager

class MessageListPagerAdapter : FragmentPagerAdapter {
    /**
     * Pages in display order, where the index is the pager position. With the stream page present,
     * the stream is 0 and messages are 1; without it, messages are 0.
     */
    private val mFragments = ArrayList<Fragment>()

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     * This constructor builds the message page with MessageListFragmentLegacy from a bare
     * conversation id.
     */
    constructor(fm : FragmentManager, conversationId: Long, startRowId: Long,
                searchQuery: String?, highlight: Boolean, rowIds: RowIdsParcelable?,
                phoneNumbers: String?, uri: Uri?, showKeyboard: Boolean, scrollRowId: Long, draftText: String?):super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
        if(CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
            // The stream page gets a fresh Conversation that carries only the same id, the stream
            // tab title and an empty phone number string, not the rest of the caller's
            // conversation data.
            val conversation = Conversation()
            conversation.setId(conversationId)
            conversation.setTitle(MessagingApp.getApplication().getApplicationContext().getString(R.string.stream_tab_title))
            conversation.setPhoneNumbers("")
            conversation.isGroup()
            // The !! throws if the manager returns null, so construction fails rather than adding
            // a missing page.
            mFragments.add(StreamListManager().getInstance(conversation)!!)
        }
        mFragments.add(MessageListFragmentLegacy.newInstance(conversationId, startRowId,
                searchQuery, highlight, rowIds, phoneNumbers, uri, showKeyboard, scrollRowId, draftText))
    }
    /**
     * This constructor takes a full Conversation and builds the message page through
     * MessageListManager. It has no showKeyboard flag.
     */
    constructor(fm : FragmentManager,conversation: Conversation, messageId: Long, searchQuery: String?,
                highlight: Boolean, rowIds: RowIdsParcelable?, phoneNumbers: String?, uri: Uri?, scrollRowId: Long, draftText: String?) : super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
            val conversationTemp = Conversation()
            conversationTemp.setId(conversation.getId())
            conversationTemp.setTitle(MessagingApp.getApplication().getApplicationContext().getString(R.string.stream_tab_title))
            conversationTemp.setPhoneNumbers("")
            conversationTemp.isGroup()
            mFragments.add(StreamListManager().getInstance(conversationTemp)!!)
        }
        mFragments.add(MessageListManager().getInstance(conversation, messageId,
                searchQuery, highlight, rowIds, phoneNumbers, uri, scrollRowId, draftText)!!)
    }
    /**
     * Scans the list with equals and returns the first matching index. A fragment not in the list
     * gives POSITION_NONE, which tells the pager to remove that page. For example, with the stream
     * page on, the message fragment returns 1.
     */
    override fun getItemPosition(`object`: Any): Int {
        val fragment: Fragment = `object`as Fragment
        for (i in 0 until count) {
            if (getItem(i).equals(fragment)) {
                return i
            }
        }
        return PagerAdapter.POSITION_NONE
    }
    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getCount(): Int {
        return mFragments.size
    }
}
