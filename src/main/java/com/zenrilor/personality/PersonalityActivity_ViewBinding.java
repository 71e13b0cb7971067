/*
 * Binds the activity's toolbar, toolbar title, root view and refresh button from a layout, and
 * clears them again. The constructor lets the base binding bind its fields first, then assigns
 * each view found by id in source to the matching activity field. unbind nulls those fields before
 * the base unbind and may be called only once.
 */
package com.zenrilor.personality;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class PersonalityActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private PersonalityActivity target;

  public PersonalityActivity_ViewBinding(PersonalityActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each required lookup throws if its id is absent from source or the view has another type, so
    // the layout must contain all four ids.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.refreshButton = Utils.findRequiredViewAsType(source, R.id.refreshButton, "field 'refreshButton'", ImageView.class);
  }

  @Override
  public void unbind() {
    PersonalityActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.title = null;
    target.mRoot = null;
    target.refreshButton = null;

    super.unbind();
  }
}
