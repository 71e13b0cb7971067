/*
 * Builds the fixed, ordered list of pages for a tabbed conversation screen from stored preferences
 * and a list of labels, and gives the pager each page's fragment by index. The list is filled
 * once, in the constructor: an optional stream page first, then one conversation list per label,
 * then optional poll pages. For example, with the stream on and labels A and B, page 0 is the
 * stream, 1 is A and 2 is B, and an enabled poll page becomes 3.
 */
package com.zenrilor.messaging.ui.stream;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.model.Conversation;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragmentLegacy;
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment;
import com.zenrilor.poll.fragments.PollListingFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ConversationListPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds every page fragment in tab order; getItem and getCount read it directly.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    public ConversationListPagerAdapter(FragmentManager fragmentManager, LinkedList<Label> linkedList) {
        // Only the fragment on the visible page is resumed.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mFragments.clear();
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) || CAPreferences.getBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE)) {
            // The stream tab is backed by a placeholder conversation with id -1
            Conversation conversation = new Conversation();
            conversation.setId(-1L);
            conversation.setTitle(MessagingApp.getApplication().getApplicationContext().getString(R.string.stream_tab_title));
            conversation.setPhoneNumbers("");
            conversation.isGroup();
            this.mFragments.add(new StreamListManager().getInstance(conversation));
        }
        // Label pages use ConversationListFragment once the database sync flag is set, and
        // ConversationListFragmentLegacy otherwise; an empty label list adds no pages.
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            Iterator<Label> it = linkedList.iterator();
            while (it.hasNext()) {
                this.mFragments.add(ConversationListFragment.newInstance(it.next()));
            }
        } else {
            Iterator<Label> it2 = linkedList.iterator();
            while (it2.hasNext()) {
                this.mFragments.add(ConversationListFragmentLegacy.newInstance(it2.next()));
            }
        }
        // Poll pages need either all four of the polling, analytics, full-upload and logged-in
        // flags, or logged-in together with the stream flag.
        if ((CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))) {
            this.mFragments.add(PollListingFragment.Companion.newInstance());
            // The discussions page is only added inside this branch, after the poll page, so it
            // never appears without it.
            if (CAPreferences.getBoolean(CAPreference.OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING) || CAPreferences.getBoolean(CAPreference.OPT_INTO_INITIATE_A_DISCUSSION_POLLING)) {
                this.mFragments.add(PollDiscussionsListingFragment.Companion.newInstance());
            }
        }
    }

    @Override
    public int getItemPosition(Object obj) {
        Fragment fragment = (Fragment) obj;
        // Matches by equals against the stored fragments, so a listed fragment keeps its index and
        // any other gets POSITION_NONE, which makes the pager drop that page.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).equals(fragment)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {
        return this.mFragments.get(i);
    }

    @Override
    public int getCount() {
        return this.mFragments.size();
    }
}
