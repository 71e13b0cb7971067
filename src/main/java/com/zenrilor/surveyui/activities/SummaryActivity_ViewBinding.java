package com.zenrilor.surveyui.activities;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

/**
 * Binds the activity's fields to views in source, in ButterKnife's generated form.
 */
public class SummaryActivity_ViewBinding implements Unbinder {
  private SummaryActivity target;

  public SummaryActivity_ViewBinding(SummaryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SummaryActivity_ViewBinding(SummaryActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.ll_summary_content, "field 'mRoot'");
    target.richCardContainer = Utils.findRequiredViewAsType(source, R.id.richCardContainer, "field 'richCardContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SummaryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.richCardContainer = null;
  }
}
