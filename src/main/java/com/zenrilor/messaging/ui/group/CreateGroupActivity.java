/*
 * Hosts the group flow in one content frame and picks the first fragment from the launching
 * intent. When the intent carries a "channelId" extra, it edits an existing group by showing the
 * setup fragment built from the group's id, topic, member string and size. Otherwise it starts a
 * new group with the members fragment, whose button later puts the setup fragment in the same
 * frame. Each branch first looks its fragment up by TAG, so a fragment the manager already holds,
 * for example after recreation, is reused instead of a second copy being added.
 */
package com.zenrilor.messaging.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;

public class CreateGroupActivity extends CACompatActivity implements CreateGroupSetupFragment.OnFragmentInteractionListener {

    /**
     * Filled by ButterKnife.bind in onCreate through CreateGroupActivity_ViewBinding; null before
     * that call and after unbind.
     */
    @BindView(R.id.toolbar_title)
    CATextView title;

    /**
     * Set only in the new-group branch of onCreate; it stays null while editing.
     */
    private CreateGroupMembersFragment mCreateGroupMembersFragment;
    /**
     * Set only in the edit branch of onCreate; it stays null when creating.
     */
    private CreateGroupSetupFragment mCreateGroupSetupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // Must follow setContentView, because the binding looks up R.id.toolbar_title in the
        // inflated layout and throws if the view is missing.
        ButterKnife.bind(this);

        // The create title is set first; the edit branch overwrites it, so the later setTitle call
        // decides what shows.
        setTitle(R.string.title_activity_create_group);
        setTitleCentered();
        showBackButton(true);

        FragmentManager activityFragmentManager;
        FragmentTransaction fragmentTransaction;

        Intent intent = getIntent();
        // Only the presence of the key picks the edit path; any value, even -1, leads to the setup
        // fragment.
        if(intent.hasExtra("channelId")) {

            setTitle(R.string.title_activity_update_group);

            // Missing extras fall back to defaults: the id to -1, the size to 0, and topic and
            // members to null.
            long groupId = intent.getLongExtra("channelId", -1);
            String groupTopic = intent.getStringExtra("item_names");
            String groupMembers = intent.getStringExtra("item_numbers");
            int groupSize = intent.getIntExtra("item_total", 0);

            activityFragmentManager = getSupportFragmentManager();
            // Looking up by tag keeps a fragment the manager restored after a configuration
            // change, instead of stacking a new one on top.
            mCreateGroupSetupFragment = (CreateGroupSetupFragment) activityFragmentManager.findFragmentByTag(CreateGroupSetupFragment.TAG);
            if(mCreateGroupSetupFragment == null) {
                // Confirm changes
                mCreateGroupSetupFragment = CreateGroupSetupFragment.newInstance(groupTopic, groupMembers, groupSize, groupId);
                fragmentTransaction	= activityFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, mCreateGroupSetupFragment, CreateGroupSetupFragment.TAG);
                fragmentTransaction.commit();
            } else {
                // An existing fragment is only shown, not replaced, so it keeps its restored state
                // and original arguments.
                fragmentTransaction	= activityFragmentManager.beginTransaction();
                fragmentTransaction.show(mCreateGroupSetupFragment);
                fragmentTransaction.commit();
            }

        } else {

            activityFragmentManager = getSupportFragmentManager();
            mCreateGroupMembersFragment = (CreateGroupMembersFragment) activityFragmentManager.findFragmentByTag(CreateGroupMembersFragment.TAG);
            if (mCreateGroupMembersFragment == null) {

                // The CREATE_GROUP type and an empty message text go into the fragment's
                // arguments; newInstance also stores this activity in the fragment's static
                // context.
                mCreateGroupMembersFragment = CreateGroupMembersFragment.newInstance(this,
                                                                                 CreateGroupMembersFragment.CREATE_GROUP,
                                                                                 "");
            }

            // Confirm changes
            fragmentTransaction	= activityFragmentManager.beginTransaction();
            // Unlike the edit branch, replace runs even for a found fragment, attaching it to
            // content_frame again under the same tag.
            fragmentTransaction.replace(R.id.content_frame, mCreateGroupMembersFragment, CreateGroupMembersFragment.TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates menu_create_group into the options menu; the super call's result decides
        // whether the menu is displayed.
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_create_group, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's home/up item behaves like the back key and consumes the event.
            case android.R.id.home:

                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
