/*
 * Connects the annotated view fields of SelectPollProcessTypeFragment to its inflated layout and
 * later clears them. The constructor finds each of the six views by id under the given root and
 * assigns it; Utils fails when a view is missing or has the wrong type. unbind sets the same
 * fields to null and may be called only once.
 */
package com.zenrilor.surveyui.fragments;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class SelectPollProcessTypeFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which is how a second unbind is detected.
   */
  private SelectPollProcessTypeFragment target;

  public SelectPollProcessTypeFragment_ViewBinding(SelectPollProcessTypeFragment target,
      View source) {
    this.target = target;

    target.bidLabelContainer = Utils.findRequiredViewAsType(source, R.id.bid_label_container, "field 'bidLabelContainer'", LinearLayout.class);
    target.oldLabelContainer = Utils.findRequiredViewAsType(source, R.id.old_label_container, "field 'oldLabelContainer'", LinearLayout.class);
    target.freeLabelContainer = Utils.findRequiredViewAsType(source, R.id.free_label_container, "field 'freeLabelContainer'", LinearLayout.class);
    target.pollProcessTypeOld = Utils.findRequiredViewAsType(source, R.id.pollProcessTypeOld, "field 'pollProcessTypeOld'", AppCompatRadioButton.class);
    target.pollProcessTypeFreeSubscriber = Utils.findRequiredViewAsType(source, R.id.pollProcessTypeFreeSubscriber, "field 'pollProcessTypeFreeSubscriber'", AppCompatRadioButton.class);
    target.pollProcessTypeBudget = Utils.findRequiredViewAsType(source, R.id.pollProcessTypeBudget, "field 'pollProcessTypeBudget'", AppCompatRadioButton.class);
  }

  @Override
  public void unbind() {
    SelectPollProcessTypeFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bidLabelContainer = null;
    target.oldLabelContainer = null;
    target.freeLabelContainer = null;
    target.pollProcessTypeOld = null;
    target.pollProcessTypeFreeSubscriber = null;
    target.pollProcessTypeBudget = null;
  }
}
