/*
 * Looks up the message list screen's views in an inflated layout, stores them in the activity's
 * fields, and clears them again on unbind. The parent binding does its own work first in the
 * constructor and last in unbind, so this class's work sits inside the parent's.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;

public class MessageListActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private MessageListActivity target;

  public MessageListActivity_ViewBinding(MessageListActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each required lookup throws if the id is missing. The typed lookups also throw if the view
    // has a different class. The quoted text names the field in that error.
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.addressTextView = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'addressTextView'", CATextView.class);
    target.profileImageView = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImageView'", AvatarView.class);
    target.ballView = Utils.findRequiredViewAsType(source, R.id.new_mei_message_gif_view, "field 'ballView'", BallView.class);
    target.personNameText = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'personNameText'", CATextView.class);
    // The token container is the one optional view here. If the layout lacks it, the field is left
    // null, so the activity must check it before use.
    target.tokenContainer = Utils.findOptionalViewAsType(source, R.id.token_container, "field 'tokenContainer'", LinearLayout.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.content_frame, "field 'mPager'", ViewPager.class);
    target.arcMenuViewStub = Utils.findRequiredViewAsType(source, R.id.simple_showcase_view_stub, "field 'arcMenuViewStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    MessageListActivity target = this.target;
    // The stored target acts as the flag that binding is still live, so a second unbind fails here
    // instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mToolbar = null;
    target.addressTextView = null;
    target.profileImageView = null;
    target.ballView = null;
    target.personNameText = null;
    target.tokenContainer = null;
    target.mPager = null;
    target.arcMenuViewStub = null;

    // Parent cleanup runs after this class's fields are cleared, the reverse of the constructor's
    // order.
    super.unbind();
  }
}
