/*
 * Binds MeiMessagesActivity's root view and floating button from the source view after the base
 * binding has run, and clears both on unbind. If a required view is missing, the error message
 * names the field given in quotes.
 */
package com.zenrilor.messaging.ui.activities;

import android.view.View;
import android.widget.ImageButton;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;

public class MeiMessagesActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private MeiMessagesActivity target;

  public MeiMessagesActivity_ViewBinding(MeiMessagesActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", ImageButton.class);
  }

  @Override
  public void unbind() {
    MeiMessagesActivity target = this.target;
    // target is cleared before the fields, so a second unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.fab = null;

    super.unbind();
  }
}
