/*
 * Assigns the nine bound view fields of ContactListFragment from the inflated layout. Each lookup
 * is required, so a layout missing any of these ids fails during binding instead of leaving a
 * field null. unbind clears the fragment reference and nulls every field.
 */
package com.zenrilor.messaging.ui.contacts_list;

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
import com.zenrilor.messaging.ui.view.MAEmojiEditText;

public class ContactListFragment_ViewBinding implements Unbinder {
  private ContactListFragment target;

  public ContactListFragment_ViewBinding(ContactListFragment target, View source) {
    this.target = target;

    target.mEmptyState = Utils.findRequiredView(source, R.id.empty_state, "field 'mEmptyState'");
    target.mEmptyStateIcon = Utils.findRequiredViewAsType(source, R.id.empty_state_icon, "field 'mEmptyStateIcon'", ImageView.class);
    target.mEmptyStateText = Utils.findRequiredViewAsType(source, R.id.empty_state_text, "field 'mEmptyStateText'", CATextView.class);
    target.contactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.contactsRecyclerView, "field 'contactsRecyclerView'", RecyclerView.class);
    target.mMembers = Utils.findRequiredViewAsType(source, R.id.compose_members, "field 'mMembers'", AutoCompleteContactView.class);
    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", RelativeLayout.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", ImageButton.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollMembersView, "field 'scrollView'", ScrollView.class);
    target.threadName = Utils.findRequiredViewAsType(source, R.id.thread_name, "field 'threadName'", MAEmojiEditText.class);
  }

  @Override
  public void unbind() {
    ContactListFragment target = this.target;
    // A second unbind throws, because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyState = null;
    target.mEmptyStateIcon = null;
    target.mEmptyStateText = null;
    target.contactsRecyclerView = null;
    target.mMembers = null;
    target.mRoot = null;
    target.fab = null;
    target.scrollView = null;
    target.threadName = null;
  }
}
