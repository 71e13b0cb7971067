/*
 * Binds the views of a MainActivity.ArcMenuView holder in ButterKnife style. The constructor looks
 * up seven views by id inside the source view and assigns each one to a field of the target;
 * findRequiredViewAsType throws when an id is missing or the view has the wrong type. unbind nulls
 * all seven fields and drops the target reference, so a second unbind call throws
 * IllegalStateException.
 */
package com.zenrilor.messaging.ui.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bvapp.arcmenulibrary.ArcMenu;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.SimpleShowCaseView;

public class MainActivity$ArcMenuView_ViewBinding implements Unbinder {
  private MainActivity.ArcMenuView target;

  public MainActivity$ArcMenuView_ViewBinding(MainActivity.ArcMenuView target, View source) {
    this.target = target;

    target.animatedAvatar = Utils.findRequiredViewAsType(source, R.id.animated_avatar, "field 'animatedAvatar'", AvatarView.class);
    target.arcMenu = Utils.findRequiredViewAsType(source, R.id.arcMenu, "field 'arcMenu'", ArcMenu.class);
    target.arcMenuAvatar = Utils.findRequiredViewAsType(source, R.id.arcMenuAvatar, "field 'arcMenuAvatar'", ArcMenu.class);
    target.arcMenuAvatarNonSaved = Utils.findRequiredViewAsType(source, R.id.arcMenuAvatarNonSaved, "field 'arcMenuAvatarNonSaved'", ArcMenu.class);
    target.arcMenuAIOff = Utils.findRequiredViewAsType(source, R.id.arcMenuAIOff, "field 'arcMenuAIOff'", ArcMenu.class);
    target.simpleShowCaseView = Utils.findRequiredViewAsType(source, R.id.simpleShowCaseView, "field 'simpleShowCaseView'", SimpleShowCaseView.class);
    target.animatedBallView = Utils.findRequiredViewAsType(source, R.id.animated_ballview, "field 'animatedBallView'", BallView.class);
  }

  @Override
  public void unbind() {
    MainActivity.ArcMenuView target = this.target;
    // A null target means unbind already ran; this guard turns a repeated call into an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.animatedAvatar = null;
    target.arcMenu = null;
    target.arcMenuAvatar = null;
    target.arcMenuAvatarNonSaved = null;
    target.arcMenuAIOff = null;
    target.simpleShowCaseView = null;
    target.animatedBallView = null;
  }
}
