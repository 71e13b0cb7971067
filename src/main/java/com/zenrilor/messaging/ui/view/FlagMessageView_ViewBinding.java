/*
 * Binds each of FlagMessageView's seven reaction layouts to its field by resource ID. unbind nulls
 * those fields again. The binding holds no listeners, so unbinding only clears references.
 */
package com.zenrilor.messaging.ui.view;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class FlagMessageView_ViewBinding implements Unbinder {
  private FlagMessageView target;

  /**
   * Every lookup is required and type-checked. If any of the seven IDs is missing from the source,
   * or is not a LinearLayout, construction throws at that lookup.
   */
  public FlagMessageView_ViewBinding(FlagMessageView target, View source) {
    this.target = target;

    target.likeView = Utils.findRequiredViewAsType(source, R.id.like_view, "field 'likeView'", LinearLayout.class);
    target.loveView = Utils.findRequiredViewAsType(source, R.id.love_view, "field 'loveView'", LinearLayout.class);
    target.hahaView = Utils.findRequiredViewAsType(source, R.id.haha_view, "field 'hahaView'", LinearLayout.class);
    target.wowView = Utils.findRequiredViewAsType(source, R.id.wow_view, "field 'wowView'", LinearLayout.class);
    target.sadView = Utils.findRequiredViewAsType(source, R.id.sad_view, "field 'sadView'", LinearLayout.class);
    target.angryView = Utils.findRequiredViewAsType(source, R.id.angry_view, "field 'angryView'", LinearLayout.class);
    target.tellUsView = Utils.findRequiredViewAsType(source, R.id.other_view, "field 'tellUsView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FlagMessageView target = this.target;
    // Calling unbind twice throws here, because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.likeView = null;
    target.loveView = null;
    target.hahaView = null;
    target.wowView = null;
    target.sadView = null;
    target.angryView = null;
    target.tellUsView = null;
  }
}
