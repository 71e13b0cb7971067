/*
 * Binds the activity's toolbar, title view and root view from a source view into its fields, on
 * top of the base class's bindings, and clears them again on unbind. Each lookup is required, so a
 * missing id or a wrong view type fails at bind time with the quoted field name in the message.
 */
package com.zenrilor.personality;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class CompatibilityActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private CompatibilityActivity target;

  public CompatibilityActivity_ViewBinding(CompatibilityActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
  }

  @Override
  public void unbind() {
    CompatibilityActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second unbind hits the check above and throws.
    this.target = null;

    target.mToolbar = null;
    target.title = null;
    target.mRoot = null;

    super.unbind();
  }
}
