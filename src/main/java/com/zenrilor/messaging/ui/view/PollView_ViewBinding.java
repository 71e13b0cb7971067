package com.zenrilor.messaging.ui.view;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class PollView_ViewBinding implements Unbinder {
  private PollView target;

  /**
   * Each lookup fails if the view id is missing from view_poll or the view has the wrong type.
   */
  public PollView_ViewBinding(PollView target, View source) {
    this.target = target;

    target.arrowView = Utils.findRequiredViewAsType(source, R.id.arrow_view, "field 'arrowView'", CardView.class);
    target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    target.mRootBackground = Utils.findRequiredViewAsType(source, R.id.root_background, "field 'mRootBackground'", CardView.class);
    target.poolView = Utils.findRequiredViewAsType(source, R.id.pool_view, "field 'poolView'", LinearLayout.class);
    target.pollTitle = Utils.findRequiredViewAsType(source, R.id.poll_title, "field 'pollTitle'", CATextView.class);
    target.tvQuestion = Utils.findRequiredViewAsType(source, R.id.tv_question, "field 'tvQuestion'", CATextView.class);
    target.tvCredits = Utils.findRequiredViewAsType(source, R.id.tv_credits, "field 'tvCredits'", CATextView.class);
    target.counterTV = Utils.findRequiredViewAsType(source, R.id.counter_tv, "field 'counterTV'", CATextView.class);
    target.questionIV = Utils.findRequiredViewAsType(source, R.id.question_iv, "field 'questionIV'", AppCompatImageView.class);
    target.picturePollQuestion = Utils.findRequiredViewAsType(source, R.id.picturePollQuestion, "field 'picturePollQuestion'", AppCompatImageView.class);
    target.schoolIV = Utils.findRequiredViewAsType(source, R.id.school_iv, "field 'schoolIV'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    PollView target = this.target;
    // Unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so any later unbind call hits the check above.
    this.target = null;

    target.arrowView = null;
    target.mRootView = null;
    target.mRootBackground = null;
    target.poolView = null;
    target.pollTitle = null;
    target.tvQuestion = null;
    target.tvCredits = null;
    target.counterTV = null;
    target.questionIV = null;
    target.picturePollQuestion = null;
    target.schoolIV = null;
  }
}
