/*
 * Wires SelectAudienceFragment's fields to the views of its layout by resource id. They cover
 * number pickers for budget, credit and participant count, a radio group with two buttons, two
 * MultiSlider ranges with their min, max and value labels, separators, and text labels. The
 * constructor looks up each view in source and writes it straight into the fragment's fields, so
 * those fields must stay visible to this class and keep these types. unbind nulls every field
 * again and forgets the fragment, so it can run only once per binding.
 */
package com.zenrilor.surveyui.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;
import com.shawnlin.numberpicker.NumberPicker;

import io.apptik.widget.MultiSlider;

public class SelectAudienceFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. It is null after unbind, which is what marks the binding as cleared.
   */
  private SelectAudienceFragment target;

  /**
   * All lookups run eagerly, in this order. If an id is missing, the constructor throws, and the
   * fields assigned before it stay set.
   */
  public SelectAudienceFragment_ViewBinding(SelectAudienceFragment target, View source) {
    this.target = target;

    target.numberPickerBudget = Utils.findRequiredViewAsType(source, R.id.numberPickerBudget, "field 'numberPickerBudget'", NumberPicker.class);
    // The field name and the view id differ: bidTypeRadioGroup comes from
    // pollProcessTypeRadioGroup, so renaming either side means checking the other.
    target.bidTypeRadioGroup = Utils.findRequiredViewAsType(source, R.id.pollProcessTypeRadioGroup, "field 'bidTypeRadioGroup'", RadioGroup.class);
    // The two buttons are bound separately from their group, so the fragment can read or check
    // them directly.
    target.pollTypeGeneral = Utils.findRequiredViewAsType(source, R.id.pollTypeGeneral, "field 'pollTypeGeneral'", AppCompatRadioButton.class);
    target.pollTypeWinner = Utils.findRequiredViewAsType(source, R.id.pollTypeWinner, "field 'pollTypeWinner'", AppCompatRadioButton.class);
    target.textPollGeneralTypeTitle = Utils.findRequiredViewAsType(source, R.id.text_poll_type_general_title, "field 'textPollGeneralTypeTitle'", CATextView.class);
    target.textPollGeneralTypeSummary = Utils.findRequiredViewAsType(source, R.id.text_poll_type_general_summary, "field 'textPollGeneralTypeSummary'", CATextView.class);
    target.textPollWinnerTypeTitle = Utils.findRequiredViewAsType(source, R.id.text_poll_type_winner_title, "field 'textPollWinnerTypeTitle'", CATextView.class);
    target.textPollWinnerTypeSummary = Utils.findRequiredViewAsType(source, R.id.text_poll_type_winner_summary, "field 'textPollWinnerTypeSummary'", CATextView.class);
    target.textPollTypeWinnerSliderTitle = Utils.findRequiredViewAsType(source, R.id.text_poll_type_winner_slider_title, "field 'textPollTypeWinnerSliderTitle'", CATextView.class);
    target.tvValueWinnerGets = Utils.findRequiredViewAsType(source, R.id.tv_value_winner_gets, "field 'tvValueWinnerGets'", CATextView.class);
    // The winner slider is an io.apptik MultiSlider, not a platform SeekBar; its min and max
    // labels are bound further down as leftMinWinnerValue and rightMaxWinnerValue.
    target.sliderWinnerGets = Utils.findRequiredViewAsType(source, R.id.slider_winner_gets, "field 'sliderWinnerGets'", MultiSlider.class);
    // The separators are bound as LinearLayout, so the layout must declare them with that type or
    // the lookup throws.
    target.separator2 = Utils.findRequiredViewAsType(source, R.id.separator_2, "field 'separator2'", LinearLayout.class);
    target.separator3 = Utils.findRequiredViewAsType(source, R.id.separator_3, "field 'separator3'", LinearLayout.class);
    target.separator = Utils.findRequiredViewAsType(source, R.id.separator, "field 'separator'", LinearLayout.class);
    target.leftMinWinnerValue = Utils.findRequiredViewAsType(source, R.id.left_min_winner_value, "field 'leftMinWinnerValue'", CATextView.class);
    target.rightMaxWinnerValue = Utils.findRequiredViewAsType(source, R.id.right_max_winner_value, "field 'rightMaxWinnerValue'", CATextView.class);
    target.textPossibleParticipantsTitle = Utils.findRequiredViewAsType(source, R.id.text_possible_participants_title, "field 'textPossibleParticipantsTitle'", CATextView.class);
    target.tvValuePossibleParticipants = Utils.findRequiredViewAsType(source, R.id.tv_value_possible_participants, "field 'tvValuePossibleParticipants'", CATextView.class);
    target.sliderPossibleParticipants = Utils.findRequiredViewAsType(source, R.id.slider_possible_participants, "field 'sliderPossibleParticipants'", MultiSlider.class);
    target.leftMinParticipantsValue = Utils.findRequiredViewAsType(source, R.id.left_min_possible_participants_value, "field 'leftMinParticipantsValue'", CATextView.class);
    target.rightMaxParticipantsValue = Utils.findRequiredViewAsType(source, R.id.right_max_possible_participants_value, "field 'rightMaxParticipantsValue'", CATextView.class);
    // The field keeps its spelling partipantExplainer while its id is participants_explainer.
    target.partipantExplainer = Utils.findRequiredViewAsType(source, R.id.participants_explainer, "field 'partipantExplainer'", CATextView.class);
    target.textViewMaxBudget = Utils.findRequiredViewAsType(source, R.id.textViewMaxBudget, "field 'textViewMaxBudget'", CATextView.class);
    target.textViewPollType = Utils.findRequiredViewAsType(source, R.id.textViewPollType, "field 'textViewPollType'", CATextView.class);
    // Generic fields such as textView, textView4 and textView5 simply mirror their ids.
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", CATextView.class);
    // The credit picker comes from id numberPicker1 and the participant picker from id
    // numberPicker, so swapping these ids in the layout would swap the fields.
    target.numberPickerCredit = Utils.findRequiredViewAsType(source, R.id.numberPicker1, "field 'numberPickerCredit'", NumberPicker.class);
    target.numberParticipantsPicker = Utils.findRequiredViewAsType(source, R.id.numberPicker, "field 'numberParticipantsPicker'", NumberPicker.class);
    target.textView4 = Utils.findRequiredViewAsType(source, R.id.textView4, "field 'textView4'", CATextView.class);
    target.textView5 = Utils.findRequiredViewAsType(source, R.id.textView5, "field 'textView5'", CATextView.class);
  }

  @Override
  public void unbind() {
    SelectAudienceFragment target = this.target;
    // Guards against a second unbind on the same binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared in the order they were bound, so none of them holds a view after unbind.
    target.numberPickerBudget = null;
    target.bidTypeRadioGroup = null;
    target.pollTypeGeneral = null;
    target.pollTypeWinner = null;
    target.textPollGeneralTypeTitle = null;
    target.textPollGeneralTypeSummary = null;
    target.textPollWinnerTypeTitle = null;
    target.textPollWinnerTypeSummary = null;
    target.textPollTypeWinnerSliderTitle = null;
    target.tvValueWinnerGets = null;
    target.sliderWinnerGets = null;
    target.separator2 = null;
    target.separator3 = null;
    target.separator = null;
    target.leftMinWinnerValue = null;
    target.rightMaxWinnerValue = null;
    target.textPossibleParticipantsTitle = null;
    target.tvValuePossibleParticipants = null;
    target.sliderPossibleParticipants = null;
    target.leftMinParticipantsValue = null;
    target.rightMaxParticipantsValue = null;
    target.partipantExplainer = null;
    target.textViewMaxBudget = null;
    target.textViewPollType = null;
    target.textView = null;
    target.numberPickerCredit = null;
    target.numberParticipantsPicker = null;
    target.textView4 = null;
    target.textView5 = null;
  }
}
