/*
 * Connects the pie chart and title fields of WelcomePersonalityFragment to the views pie_chart and
 * welcome_personality_title, and nulls them in unbind. A missing or mistyped view makes the
 * constructor throw IllegalStateException.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.personality.PersonalityView;

public class WelcomePersonalityFragment_ViewBinding implements Unbinder {
  private WelcomePersonalityFragment target;

  public WelcomePersonalityFragment_ViewBinding(WelcomePersonalityFragment target, View source) {
    this.target = target;

    target.pieChart = Utils.findRequiredViewAsType(source, R.id.pie_chart, "field 'pieChart'", PersonalityView.class);
    target.mPersonalityTitle = Utils.findRequiredViewAsType(source, R.id.welcome_personality_title, "field 'mPersonalityTitle'", CATextView.class);
  }

  @Override
  public void unbind() {
    WelcomePersonalityFragment target = this.target;
    // target is cleared on the first call, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pieChart = null;
    target.mPersonalityTitle = null;
  }
}
