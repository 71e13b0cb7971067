/*
 * Connects MeiMembersActivity to its layout. The constructor looks up the recycler view and the
 * done button by id and sends the button's clicks to onViewClicked. unbind undoes this once.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

public class MeiMembersActivity_ViewBinding implements Unbinder {
  private MeiMembersActivity target;

  private View viewDone;

  public MeiMembersActivity_ViewBinding(final MeiMembersActivity target, View source) {
    this.target = target;

    View view;
    // Throws an exception naming the field if the view is missing or has another type.
    target.contactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.contacts_RecyclerView, "field 'contactsRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.done, "field 'done' and method 'onViewClicked'");
    target.done = Utils.castView(view, R.id.done, "field 'done'", CATextView.class);
    // Kept so unbind can detach the listener after the target's field is cleared.
    viewDone = view;
    // The debouncing listener drops rapid repeat clicks before calling onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MeiMembersActivity target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactsRecyclerView = null;
    target.done = null;

    viewDone.setOnClickListener(null);
    viewDone = null;
  }
}
