/*
 * Binds the eight view fields of CreateGroupMembersFragment to their ids in the view the fragment
 * inflates, then clears them on unbind. ButterKnife.bind in onCreateView builds this object with
 * the fragment and its root view, and the fragment keeps it as its Unbinder. Each lookup is
 * required: a missing id, or a view of the wrong type for a typed field, makes the constructor
 * throw with the field's name in the message.
 */
package com.zenrilor.messaging.ui.group;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.AutoCompleteContactView;
import com.zenrilor.messaging.ui.view.CATextView;

public class CreateGroupMembersFragment_ViewBinding implements Unbinder {

    private CreateGroupMembersFragment target;

    public CreateGroupMembersFragment_ViewBinding(CreateGroupMembersFragment target, View source) {

        this.target = target;

        // mEmptyState is declared as a plain View, so it is looked up without a type check.
        target.mEmptyState = Utils.findRequiredView(source, R.id.empty_state, "field 'mEmptyState'");
        target.mEmptyStateIcon = Utils.findRequiredViewAsType(source, R.id.empty_state_icon, "field 'mEmptyStateIcon'", ImageView.class);
        target.mEmptyStateText = Utils.findRequiredViewAsType(source, R.id.empty_state_text, "field 'mEmptyStateText'", CATextView.class);
        target.contactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.contactsRecyclerView, "field 'contactsRecyclerView'", RecyclerView.class);
        target.mMembers = Utils.findRequiredViewAsType(source, R.id.compose_members, "field 'mMembers'", AutoCompleteContactView.class);
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", RelativeLayout.class);
        target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", ImageButton.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollMembersView, "field 'scrollView'", ScrollView.class);
    }

    @Override
    public void unbind() {

        CreateGroupMembersFragment target = this.target;

        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing target first makes any later unbind throw instead of nulling the fields again.
        this.target = null;

        // Only the fields are cleared; listeners set on these views in onCreateView stay attached
        // to the views.
        target.mEmptyState = null;
        target.mEmptyStateIcon = null;
        target.mEmptyStateText = null;
        target.contactsRecyclerView = null;
        target.mMembers = null;
        target.mRoot = null;
        target.fab = null;
        target.scrollView = null;
    }
}
