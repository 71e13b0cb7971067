/*
 * Binds MainActivity's views on top of the base-class binding. The super constructor runs first
 * and binds the fields declared by CACompatActivity. This class then assigns five more fields,
 * looked up by id in the source view, and mRoot is the only one fetched without a type check.
 * unbind clears this class's fields before calling super.unbind. A repeated call throws, because
 * the target has already been set to null.
 */
package com.zenrilor.messaging.ui.activities;

import android.view.View;
import android.view.ViewStub;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;

public class MainActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    target.profileImageView = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImageView'", AvatarView.class);
    target.ballView = Utils.findRequiredViewAsType(source, R.id.new_mei_message_gif_view, "field 'ballView'", BallView.class);
    target.arcMenuViewStub = Utils.findRequiredViewAsType(source, R.id.simple_showcase_view_stub, "field 'arcMenuViewStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.title = null;
    target.profileImageView = null;
    target.ballView = null;
    target.arcMenuViewStub = null;

    // The base binding is cleared last, after this class's own fields, reversing the order used in
    // the constructor.
    super.unbind();
  }
}
