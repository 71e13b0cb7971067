/*
 * Binds only the edit activity's root view by id after the base binding. unbind nulls it before
 * the base unbind and throws if the binding was already cleared.
 */
package com.zenrilor.personality;

import android.view.View;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;

public class PersonalityDetailsEditActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private PersonalityDetailsEditActivity target;

  public PersonalityDetailsEditActivity_ViewBinding(PersonalityDetailsEditActivity target, View source) {
    super(target, source);

    this.target = target;

    // Throws if source has no view with this id.
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
  }

  @Override
  public void unbind() {
    PersonalityDetailsEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;

    super.unbind();
  }
}
