/*
 * Binds the details activity's toolbar, toolbar title and root view by id after the base binding
 * runs. unbind nulls them and clears the target, so a second call throws.
 */
package com.zenrilor.personality;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class PersonalityDetailsActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private PersonalityDetailsActivity target;

  public PersonalityDetailsActivity_ViewBinding(PersonalityDetailsActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws if its id is missing from source, so binding fails when it is created
    // instead of leaving a null field.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
  }

  @Override
  public void unbind() {
    PersonalityDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.title = null;
    target.mRoot = null;

    super.unbind();
  }
}
