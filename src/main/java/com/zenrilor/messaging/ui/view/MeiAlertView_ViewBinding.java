/*
 * ButterKnife view binding for MeiAlertView. The constructor looks up five views in source by id
 * and assigns them to the target's fields, failing if one is required but missing. unbind clears
 * those fields, and can be called only once.
 */
package com.zenrilor.messaging.ui.view;

import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class MeiAlertView_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind, and doubles as the bound flag.
   */
  private MeiAlertView target;

  public MeiAlertView_ViewBinding(MeiAlertView target, View source) {
    this.target = target;

    target.mRootBackground = Utils.findRequiredViewAsType(source, R.id.rootBackground, "field 'mRootBackground'", CardView.class);
    target.tvAlert = Utils.findRequiredViewAsType(source, R.id.tv_alert, "field 'tvAlert'", CATextView.class);
    target.arrowView = Utils.findRequiredViewAsType(source, R.id.image_arrow, "field 'arrowView'", CardView.class);
    target.meiAlertView = Utils.findRequiredViewAsType(source, R.id.response_option_layout, "field 'meiAlertView'", LinearLayout.class);
    target.mRootView = Utils.findRequiredView(source, R.id.alert_layout, "field 'mRootView'");
  }

  @Override
  public void unbind() {
    MeiAlertView target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootBackground = null;
    target.tvAlert = null;
    target.arrowView = null;
    target.meiAlertView = null;
    target.mRootView = null;
  }
}
