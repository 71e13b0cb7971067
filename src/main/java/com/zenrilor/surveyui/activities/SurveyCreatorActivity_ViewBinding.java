package com.zenrilor.surveyui.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

/**
 * Binds the activity's fields to views in source, in ButterKnife's generated form.
 */
public class SurveyCreatorActivity_ViewBinding implements Unbinder {
  private SurveyCreatorActivity target;

  public SurveyCreatorActivity_ViewBinding(SurveyCreatorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SurveyCreatorActivity_ViewBinding(SurveyCreatorActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
  }

  @Override
  public void unbind() {
    SurveyCreatorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
  }
}
