/*
 * Binds PollTypeFragment's radio group and four radio buttons to their views by id, and clears
 * them again. ButterKnife.bind in the fragment's onCreateView creates this binding, and the
 * fragment's onDestroyView calls unbind.
 */
package com.zenrilor.surveyui.fragments;

import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class PollTypeFragment_ViewBinding implements Unbinder {
  private PollTypeFragment target;

  public PollTypeFragment_ViewBinding(PollTypeFragment target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the field if the id is absent from the
    // layout or the view has another type.
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.radioGroup, "field 'radioGroup'", RadioGroup.class);
    target.campaignRB = Utils.findRequiredViewAsType(source, R.id.ad_campaign_radio_button, "field 'campaignRB'", AppCompatRadioButton.class);
    target.pollRB = Utils.findRequiredViewAsType(source, R.id.mei_poll_radio_button, "field 'pollRB'", AppCompatRadioButton.class);
    target.quizRB = Utils.findRequiredViewAsType(source, R.id.mei_quiz_radio_button, "field 'quizRB'", AppCompatRadioButton.class);
    target.botRB = Utils.findRequiredViewAsType(source, R.id.mei_chat_bot_radio_button, "field 'botRB'", AppCompatRadioButton.class);
  }

  @Override
  public void unbind() {
    PollTypeFragment target = this.target;
    // Clearing target first makes a second unbind fail here, before any field is touched again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radioGroup = null;
    target.campaignRB = null;
    target.pollRB = null;
    target.quizRB = null;
    target.botRB = null;
  }
}
