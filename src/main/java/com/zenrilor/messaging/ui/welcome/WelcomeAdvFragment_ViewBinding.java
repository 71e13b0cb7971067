/*
 * Connects each view field of WelcomeAdvFragment to its view in the inflated layout, and clears
 * those fields again. ButterKnife.bind in the fragment constructs this object with the fragment
 * and its root view. The constructor looks up every id under source and assigns it to the matching
 * field; unbind nulls the same fields and drops target. An instance can be unbound only once.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.ui.view.MicrophoneRecorderView;

public class WelcomeAdvFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null here means the bindings were already cleared.
   */
  private WelcomeAdvFragment target;

  /**
   * Each findRequiredViewAsType call throws IllegalStateException, naming the quoted field, when
   * the id is missing under source or the view has another type, so a layout change fails here
   * rather than later with a null field.
   */
  public WelcomeAdvFragment_ViewBinding(WelcomeAdvFragment target, View source) {
    this.target = target;

    target.emoticonButton = Utils.findRequiredViewAsType(source, R.id.emoticonButton, "field 'emoticonButton'", ImageButton.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'sendButton'", ImageButton.class);
    target.messageEditText = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'messageEditText'", MAEmojiEditText.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.linearLayout, "field 'linearLayout'", ConstraintLayout.class);
    target.attatchmentButton = Utils.findRequiredViewAsType(source, R.id.attatchmentButton, "field 'attatchmentButton'", ImageButton.class);
    // attatchmentLayout and attachmentLayout are distinct fields, and the latter is bound to the
    // id imageLayout, not to a matching name.
    target.attatchmentLayout = Utils.findRequiredViewAsType(source, R.id.attatchmentLayout, "field 'attatchmentLayout'", GridLayout.class);
    target.cameraButton = Utils.findRequiredViewAsType(source, R.id.cameraButton, "field 'cameraButton'", ImageButton.class);
    target.videoButton = Utils.findRequiredViewAsType(source, R.id.videoButton, "field 'videoButton'", ImageButton.class);
    target.galleryButton = Utils.findRequiredViewAsType(source, R.id.galleryButton, "field 'galleryButton'", ImageButton.class);
    target.contactButton = Utils.findRequiredViewAsType(source, R.id.contactButton, "field 'contactButton'", ImageButton.class);
    target.attachmentLayout = Utils.findRequiredViewAsType(source, R.id.imageLayout, "field 'attachmentLayout'", RecyclerView.class);
    target.mLetterCount = Utils.findRequiredViewAsType(source, R.id.compose_letter_count, "field 'mLetterCount'", CATextView.class);
    target.mMessageType = Utils.findRequiredViewAsType(source, R.id.message_type, "field 'mMessageType'", CATextView.class);
    target.checkMei = Utils.findRequiredViewAsType(source, R.id.check_mei_ball, "field 'checkMei'", BallView.class);
    target.microphoneRecorderView = Utils.findRequiredViewAsType(source, R.id.recorder_view, "field 'microphoneRecorderView'", MicrophoneRecorderView.class);
    // recordingContainer is declared as a plain View, so the untyped lookup is used and no cast
    // check applies.
    target.recordingContainer = Utils.findRequiredView(source, R.id.recording_container, "field 'recordingContainer'");
    target.quickAudioToggle = Utils.findRequiredViewAsType(source, R.id.quick_audio_toggle, "field 'quickAudioToggle'", ImageButton.class);
    target.advancedLayout = Utils.findRequiredViewAsType(source, R.id.advancedLayout, "field 'advancedLayout'", ConstraintLayout.class);
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.advDate, "field 'dateTextView'", MAEditText.class);
    target.timeTextView = Utils.findRequiredViewAsType(source, R.id.advTime, "field 'timeTextView'", MAEditText.class);
    target.dateInputLayout = Utils.findRequiredViewAsType(source, R.id.dateLayout, "field 'dateInputLayout'", TextInputLayout.class);
    target.timeInputLayout = Utils.findRequiredViewAsType(source, R.id.timeLayout, "field 'timeInputLayout'", TextInputLayout.class);
    target.advTextView = Utils.findRequiredViewAsType(source, R.id.advText, "field 'advTextView'", CATextView.class);
    target.relativeTimeLabel = Utils.findRequiredViewAsType(source, R.id.relativeTime, "field 'relativeTimeLabel'", CATextView.class);
    target.advSpinner = Utils.findRequiredViewAsType(source, R.id.relative_time_spinner, "field 'advSpinner'", AppCompatSpinner.class);
    target.closeAdvancedButton = Utils.findRequiredViewAsType(source, R.id.closeButton, "field 'closeAdvancedButton'", AppCompatImageButton.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.messageTypeRadioGroup, "field 'radioGroup'", RadioGroup.class);
    target.scheduledRadioButton = Utils.findRequiredViewAsType(source, R.id.scheduledRadioButton, "field 'scheduledRadioButton'", AppCompatRadioButton.class);
    target.expiringRadioButton = Utils.findRequiredViewAsType(source, R.id.expiringRadioButton, "field 'expiringRadioButton'", AppCompatRadioButton.class);
    target.disappearingRadioButton = Utils.findRequiredViewAsType(source, R.id.disappearingRadioButton, "field 'disappearingRadioButton'", AppCompatRadioButton.class);
    // Both SIM buttons must exist in the layout even though the fragment hides them right after
    // binding.
    target.sim1 = Utils.findRequiredViewAsType(source, R.id.sim1_button, "field 'sim1'", Button.class);
    target.sim2 = Utils.findRequiredViewAsType(source, R.id.sim2_button, "field 'sim2'", Button.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is cleared before the views are, so a second
    // unbind call fails with "Bindings already cleared." instead of running again.
    WelcomeAdvFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is set to null here, so that afterwards the fragment
    // holds no reference to these views; a field added to one list must be added to the other.
    target.emoticonButton = null;
    target.sendButton = null;
    target.messageEditText = null;
    target.linearLayout = null;
    target.attatchmentButton = null;
    target.attatchmentLayout = null;
    target.cameraButton = null;
    target.videoButton = null;
    target.galleryButton = null;
    target.contactButton = null;
    target.attachmentLayout = null;
    target.mLetterCount = null;
    target.mMessageType = null;
    target.checkMei = null;
    target.microphoneRecorderView = null;
    target.recordingContainer = null;
    target.quickAudioToggle = null;
    target.advancedLayout = null;
    target.dateTextView = null;
    target.timeTextView = null;
    target.dateInputLayout = null;
    target.timeInputLayout = null;
    target.advTextView = null;
    target.relativeTimeLabel = null;
    target.advSpinner = null;
    target.closeAdvancedButton = null;
    target.radioGroup = null;
    target.scheduledRadioButton = null;
    target.expiringRadioButton = null;
    target.disappearingRadioButton = null;
    target.sim1 = null;
    target.sim2 = null;
  }
}
