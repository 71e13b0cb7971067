/*
 * Binds the views of one legacy message list row into a view holder's fields, one lookup per
 * field, and clears them all in unbind. Binding is done with the row's root view. After unbind the
 * holder's view fields are null, and a second unbind throws. No listeners are attached here, so
 * unbind only has fields to clear.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.submanagement.SubscriptionView;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;

public class MessageListViewHolderLegacy_ViewBinding implements Unbinder {
  private MessageListViewHolderLegacy target;

  public MessageListViewHolderLegacy_ViewBinding(MessageListViewHolderLegacy target, View source) {
    this.target = target;

    // The space indicator is taken as a plain View with no type check. The other required lookups
    // below also check the view's class and throw on a mismatch or a missing id.
    target.mSpaceIndicator = Utils.findRequiredView(source, R.id.space_indicator, "field 'mSpaceIndicator'");
    target.SMStimeText = Utils.findRequiredViewAsType(source, R.id.SMStimeText, "field 'SMStimeText'", CATextView.class);
    target.SMSdeliveryText = Utils.findRequiredViewAsType(source, R.id.SMSdeliveryText, "field 'SMSdeliveryText'", CATextView.class);
    target.SMStypeText = Utils.findRequiredViewAsType(source, R.id.SMStypeText, "field 'SMStypeText'", CATextView.class);
    target.SMSBodyText = Utils.findRequiredViewAsType(source, R.id.SMSBodyText, "field 'SMSBodyText'", MAEmojiTextView.class);
    target.mMmsView = Utils.findRequiredViewAsType(source, R.id.mms_view, "field 'mMmsView'", LinearLayout.class);
    target.mDeliveredIndicator = Utils.findRequiredViewAsType(source, R.id.delivered_indicator, "field 'mDeliveredIndicator'", ImageView.class);
    target.mDetailsIndicator = Utils.findRequiredViewAsType(source, R.id.details_indicator, "field 'mDetailsIndicator'", ImageView.class);
    target.mFlagIndicator = Utils.findRequiredViewAsType(source, R.id.details_flag, "field 'mFlagIndicator'", AppCompatImageView.class);
    // The avatar is the only optional view. Row layouts without the avatar id leave the field
    // null, so code that uses it must handle null.
    target.avatarView = Utils.findOptionalViewAsType(source, R.id.avatar, "field 'avatarView'", AvatarView.class);
    target.subscriptionPrefix = Utils.findRequiredViewAsType(source, R.id.subscription_prefix, "field 'subscriptionPrefix'", CATextView.class);
    target.subscriptionView = Utils.findRequiredViewAsType(source, R.id.subscription_received, "field 'subscriptionView'", SubscriptionView.class);
  }

  @Override
  public void unbind() {
    MessageListViewHolderLegacy target = this.target;
    // Nulling the target before the fields means a repeated unbind throws at the check above
    // rather than reaching a null target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpaceIndicator = null;
    target.SMStimeText = null;
    target.SMSdeliveryText = null;
    target.SMStypeText = null;
    target.SMSBodyText = null;
    target.mMmsView = null;
    target.mDeliveredIndicator = null;
    target.mDetailsIndicator = null;
    target.mFlagIndicator = null;
    target.avatarView = null;
    target.subscriptionPrefix = null;
    target.subscriptionView = null;
  }
}
