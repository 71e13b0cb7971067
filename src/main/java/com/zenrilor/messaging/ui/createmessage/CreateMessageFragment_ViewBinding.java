/*
 * Finds the create-message screen's views inside a source view and stores them in a
 * CreateMessageFragment's fields. It also routes add-button clicks to the fragment's
 * onViewClicked. The constructor does every lookup up front and throws if a required id is missing
 * or has the wrong type. unbind later clears those fields and the click listener, and it can
 * succeed only once per binding.
 */
package com.zenrilor.messaging.ui.createmessage;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.AutoCompleteContactView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.ComposeView;

public class CreateMessageFragment_ViewBinding implements Unbinder {
  private CreateMessageFragment target;

  /**
   * Kept so that unbind can still detach the click listener after the fragment's addButton field
   * has been nulled.
   */
  private View addButtonView;

  public CreateMessageFragment_ViewBinding(final CreateMessageFragment target, View source) {
    this.target = target;

    target.toText = Utils.findRequiredViewAsType(source, R.id.toText, "field 'toText'", CATextView.class);
    // One lookup serves both the field and the click listener, so the description names both for
    // the error message if the view is absent.
    View view = Utils.findRequiredView(source, R.id.addButton, "field 'addButton' and method 'onViewClicked'");
    target.addButton = Utils.castView(view, R.id.addButton, "field 'addButton'", ImageButton.class);
    addButtonView = view;
    // DebouncingOnClickListener drops rapid repeat clicks before it calls doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.aboveLayout = Utils.findRequiredViewAsType(source, R.id.aboveLayout, "field 'aboveLayout'", RelativeLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollMembersView, "field 'scrollView'", ScrollView.class);
    target.messageRecyclerView = Utils.findRequiredViewAsType(source, R.id.messageRecyclerView, "field 'messageRecyclerView'", RecyclerView.class);
    target.mComposeView = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mComposeView'", ComposeView.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
    target.mMembers = Utils.findRequiredViewAsType(source, R.id.compose_members, "field 'mMembers'", AutoCompleteContactView.class);
  }

  @Override
  public void unbind() {
    CreateMessageFragment target = this.target;
    // Because target is cleared just below, a second unbind call throws here instead of repeating
    // the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toText = null;
    target.addButton = null;
    target.aboveLayout = null;
    target.scrollView = null;
    target.messageRecyclerView = null;
    target.mComposeView = null;
    target.rootView = null;
    target.mMembers = null;

    addButtonView.setOnClickListener(null);
    addButtonView = null;
  }
}
