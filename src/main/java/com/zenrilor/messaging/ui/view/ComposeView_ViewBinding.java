/*
 * Connects a ComposeView to the child views of its inflated layout and routes their clicks to the
 * view's handler methods. The constructor looks up each child by resource ID and stores it in the
 * target's fields. Twelve of those children also get click listeners, and the binding keeps each
 * of those views in its own field so that unbind can remove the listeners later. unbind reverses
 * the work: it clears every field it set on the target and then detaches every listener. It may
 * run only once per binding.
 */
package com.zenrilor.messaging.ui.view;

import android.view.View;
import android.view.ViewStub;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.submanagement.SubscriptionView;

public final class ComposeView_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. The null check in unbind relies on it to detect a
   * second call.
   */
  private ComposeView target;

  /**
   * This field and the others like it hold only views that received a listener. They exist so that
   * unbind can reach those views after it has nulled the target's fields.
   */
  private View sendButtonView;

  private View advancedButtonView;

  private View notesButtonView;

  private View moreOptionsButtonView;

  private View attachButtonView;

  private View cameraButtonView;

  private View videoButtonView;

  private View galleryButtonView;

  private View contactButtonView;

  private View locationButtonView;

  private View checkMeiView;

  private View subscriptionButtonView;

  /**
   * The target parameter is final because the anonymous listeners capture it. They call the
   * parameter, not the field, so nulling this.target does not silence them. Only removing the
   * listeners in unbind does that.
   */
  public ComposeView_ViewBinding(final ComposeView target, View source) {
    this.target = target;

    View view;
    // An optional lookup gives null when the layout has no such ID. Code in ComposeView that reads
    // this field must therefore allow for null.
    target.emoticonButton = Utils.findOptionalViewAsType(source, R.id.emoticonButton, "field 'emoticonButton'", ImageButton.class);
    // A required lookup throws if the ID is missing from the layout, so every layout used with
    // ComposeView must contain a sendButton. The same holds for each later findRequiredView.
    view = Utils.findRequiredView(source, R.id.sendButton, "method 'onSendButtonClick' and method 'onLongSendButtonClicked'");
    // The castView call fails with a descriptive exception if the found view is not an
    // ImageButton. Without it, a plain ClassCastException would surface later.
    target.sendButton = Utils.castView(view, R.id.sendButton, "field 'sendButton'", ImageButton.class);
    sendButtonView = view;
    // DebouncingOnClickListener drops further clicks that arrive before it re-arms on the main
    // thread. This keeps a double tap from sending twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendButtonClick(p0);
      }
    });
    // The target's boolean decides whether the long press is consumed. If it returns false, the
    // normal click handler may also run when the press ends.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongSendButtonClicked();
      }
    });
    target.messageEditText = Utils.findOptionalViewAsType(source, R.id.messageEditText, "field 'messageEditText'", MAEmojiEditText.class);
    target.messageEditTextFake = Utils.findOptionalViewAsType(source, R.id.messageEditTextFake, "field 'messageEditTextFake'", MAEmojiEditText.class);
    view = Utils.findRequiredView(source, R.id.advanced_button, "method 'onAdvancedButtonClick'");
    target.advancedButton = Utils.castView(view, R.id.advanced_button, "field 'advancedButton'", ImageButton.class);
    advancedButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdvancedButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.notes_button, "method 'onNotesButtonClick'");
    target.notesButton = Utils.castView(view, R.id.notes_button, "field 'notesButton'", ImageButton.class);
    notesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNotesButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.more_options_button, "method 'onMoreOptionsButtonClick'");
    target.moreOptionsButton = Utils.castView(view, R.id.more_options_button, "field 'moreOptionsButton'", ImageButton.class);
    moreOptionsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreOptionsButtonClick(p0);
      }
    });
    // The moreOptionsLayout and quickAttachmentToggle fields are HidingLinearLayouts, so the view
    // can animate them in and out with hide() and show().
    target.moreOptionsLayout = Utils.findOptionalViewAsType(source, R.id.quick_options_layout, "field 'moreOptionsLayout'", HidingLinearLayout.class);
    target.linearLayout = Utils.findOptionalViewAsType(source, R.id.linearLayout, "field 'linearLayout'", ConstraintLayout.class);
    target.upperInputLayout = Utils.findOptionalViewAsType(source, R.id.upperInputLayout, "field 'upperInputLayout'", ConstraintLayout.class);
    target.extra_layout_wrapper = Utils.findOptionalViewAsType(source, R.id.extra_layout_wrapper, "field 'extra_layout_wrapper'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.attatchmentButton, "method 'onAttachClick'");
    target.attatchmentButton = Utils.castView(view, R.id.attatchmentButton, "field 'attatchmentButton'", ImageButton.class);
    attachButtonView = view;
    // Unlike the send handler, onAttachClick receives no view argument. The same is true of the
    // camera, video, gallery, contact and location handlers.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttachClick();
      }
    });
    target.attatchmentLayout = Utils.findOptionalViewAsType(source, R.id.attatchmentLayout, "field 'attatchmentLayout'", GridLayout.class);
    view = Utils.findRequiredView(source, R.id.cameraButton, "method 'onCameraClick'");
    target.cameraButton = Utils.castView(view, R.id.cameraButton, "field 'cameraButton'", ImageButton.class);
    cameraButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoButton, "method 'onVideoClick'");
    target.videoButton = Utils.castView(view, R.id.videoButton, "field 'videoButton'", ImageButton.class);
    videoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.galleryButton, "method 'onGalleryClick'");
    target.galleryButton = Utils.castView(view, R.id.galleryButton, "field 'galleryButton'", ImageButton.class);
    galleryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGalleryClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.contactButton, "method 'onContactClick'");
    target.contactButton = Utils.castView(view, R.id.contactButton, "field 'contactButton'", ImageButton.class);
    contactButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContactClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.locationButton, "method 'onLocationClick'");
    target.locationButton = Utils.castView(view, R.id.locationButton, "field 'locationButton'", ImageButton.class);
    locationButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLocationClick();
      }
    });
    target.imageLayout = Utils.findOptionalViewAsType(source, R.id.imageLayout, "field 'imageLayout'", RecyclerView.class);
    target.mLetterCount = Utils.findOptionalViewAsType(source, R.id.compose_letter_count, "field 'mLetterCount'", CATextView.class);
    target.mMessageType = Utils.findOptionalViewAsType(source, R.id.message_type, "field 'mMessageType'", CATextView.class);
    // This view gets both a tap handler and a long-press handler, so unbind must clear both.
    view = Utils.findRequiredView(source, R.id.check_mei_ball, "method 'onCheckMeiClick' and method 'onCheckMeiLongClick'");
    target.checkMei = Utils.castView(view, R.id.check_mei_ball, "field 'checkMei'", BallView.class);
    checkMeiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCheckMeiClick(p0);
      }
    });
    // Always returns true, whatever onCheckMeiLongClick does, so a long press here is always
    // consumed and never also triggers the tap handler.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        target.onCheckMeiLongClick(p0);
        return true;
      }
    });
    target.microphoneRecorderView = Utils.findOptionalViewAsType(source, R.id.recorder_view, "field 'microphoneRecorderView'", MicrophoneRecorderView.class);
    // A raw findViewById has neither a required check nor a type check. A missing
    // recording_container simply leaves the field null. The same applies to messageTypeContainer
    // and the two drag bars.
    target.recordingContainer = source.findViewById(R.id.recording_container);
    target.quickAudioToggle = Utils.findOptionalViewAsType(source, R.id.quick_audio_toggle, "field 'quickAudioToggle'", ImageButton.class);
    target.advancedViewStub = Utils.findOptionalViewAsType(source, R.id.advanced_layout_stub, "field 'advancedViewStub'", ViewStub.class);
    target.advancedIndicator = Utils.findOptionalViewAsType(source, R.id.advanced_indicator, "field 'advancedIndicator'", ImageView.class);
    target.quickAttachmentToggle = Utils.findOptionalViewAsType(source, R.id.quick_attachment_toggle, "field 'quickAttachmentToggle'", HidingLinearLayout.class);
    view = Utils.findRequiredView(source, R.id.sub_view, "method 'onSubscriptionButtonClick'");
    target.subscriptionView = Utils.castView(view, R.id.sub_view, "field 'subscriptionView'", SubscriptionView.class);
    subscriptionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubscriptionButtonClick(p0);
      }
    });
    target.messageTypePreview = Utils.findOptionalViewAsType(source, R.id.message_type_preview, "field 'messageTypePreview'", CATextView.class);
    target.messageTypeContainer = source.findViewById(R.id.message_type_container);
    target.dragBar = source.findViewById(R.id.dragBar);
    target.dragBar2 = source.findViewById(R.id.dragBar2);
  }

  /**
   * Releases the binding so the target no longer holds its child views through these fields and no
   * listener can call back into it. Call it once, when the view is torn down.
   */
  @Override
  public void unbind() {
    ComposeView target = this.target;
    // A second call fails at this point, before anything else changes. This prevents unbind from
    // dereferencing view fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is copied to a local first, so clearing the field here does not stop the nulling
    // below.
    this.target = null;

    // Every field set in the constructor is nulled here, including the optional ones, which may
    // already be null.
    target.emoticonButton = null;
    target.sendButton = null;
    target.messageEditText = null;
    target.messageEditTextFake = null;
    target.advancedButton = null;
    target.notesButton = null;
    target.moreOptionsButton = null;
    target.moreOptionsLayout = null;
    target.linearLayout = null;
    target.upperInputLayout = null;
    target.extra_layout_wrapper = null;
    target.attatchmentButton = null;
    target.attatchmentLayout = null;
    target.cameraButton = null;
    target.videoButton = null;
    target.galleryButton = null;
    target.contactButton = null;
    target.locationButton = null;
    target.imageLayout = null;
    target.mLetterCount = null;
    target.mMessageType = null;
    target.checkMei = null;
    target.microphoneRecorderView = null;
    target.recordingContainer = null;
    target.quickAudioToggle = null;
    target.advancedViewStub = null;
    target.advancedIndicator = null;
    target.quickAttachmentToggle = null;
    target.subscriptionView = null;
    target.messageTypePreview = null;
    target.messageTypeContainer = null;
    target.dragBar = null;
    target.dragBar2 = null;

    // Listeners are removed through the saved views rather than through the target's fields,
    // because those fields were nulled just above.
    sendButtonView.setOnClickListener(null);
    // Only the send button and checkMei have a long-press listener, so only those two views need
    // this second call.
    sendButtonView.setOnLongClickListener(null);
    sendButtonView = null;
    advancedButtonView.setOnClickListener(null);
    advancedButtonView = null;
    notesButtonView.setOnClickListener(null);
    notesButtonView = null;
    moreOptionsButtonView.setOnClickListener(null);
    moreOptionsButtonView = null;
    attachButtonView.setOnClickListener(null);
    attachButtonView = null;
    cameraButtonView.setOnClickListener(null);
    cameraButtonView = null;
    videoButtonView.setOnClickListener(null);
    videoButtonView = null;
    galleryButtonView.setOnClickListener(null);
    galleryButtonView = null;
    contactButtonView.setOnClickListener(null);
    contactButtonView = null;
    locationButtonView.setOnClickListener(null);
    locationButtonView = null;
    checkMeiView.setOnClickListener(null);
    checkMeiView.setOnLongClickListener(null);
    checkMeiView = null;
    subscriptionButtonView.setOnClickListener(null);
    subscriptionButtonView = null;
  }
}
