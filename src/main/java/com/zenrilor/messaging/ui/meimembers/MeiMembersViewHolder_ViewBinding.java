/*
 * Connects a MeiMembersViewHolder to its row view. The constructor looks up seven child views by
 * id and stores each in the holder, and unbind clears them. The holder's root field is not set
 * here, because the holder's constructor assigns it.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;

public class MeiMembersViewHolder_ViewBinding implements Unbinder {
  private MeiMembersViewHolder target;

  public MeiMembersViewHolder_ViewBinding(MeiMembersViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is missing from the row or the view has a
    // different type.
    target.mAvatarView = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'mAvatarView'", AvatarView.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.nameText, "field 'nameText'", MAEmojiTextView.class);
    target.numberText = Utils.findRequiredViewAsType(source, R.id.numberText, "field 'numberText'", CATextView.class);
    target.numberCategoryText = Utils.findRequiredViewAsType(source, R.id.numberCategory, "field 'numberCategoryText'", CATextView.class);
    target.parentLayout = Utils.findRequiredViewAsType(source, R.id.parentLayout, "field 'parentLayout'", LinearLayout.class);
    target.contactMei = Utils.findRequiredViewAsType(source, R.id.mei_indicator, "field 'contactMei'", CATextView.class);
    target.indicatorBg = Utils.findRequiredViewAsType(source, R.id.indicator_bg, "field 'indicatorBg'", ImageView.class);
  }

  @Override
  public void unbind() {
    MeiMembersViewHolder target = this.target;
    // Unbinding twice throws, since target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the holder's references to the row's views.
    target.mAvatarView = null;
    target.nameText = null;
    target.numberText = null;
    target.numberCategoryText = null;
    target.parentLayout = null;
    target.contactMei = null;
    target.indicatorBg = null;
  }
}
