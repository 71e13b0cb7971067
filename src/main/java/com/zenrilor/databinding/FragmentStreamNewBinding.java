/*
 * Gives typed access to the views of a screen layout from a view tree the caller has already
 * built. There is no inflate here, so the caller inflates the layout and passes its root to bind.
 * bind looks up 28 ids in a fixed sequence and casts the root to ConstraintLayout partway through.
 * It creates the binding only when every step succeeds. The binding exposes 22 of the found views
 * as final fields and stores no reference to the root, so the caller must keep the view it passed
 * in.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.views.ChipTagsView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MessageListRecyclerView;
import com.zenrilor.messaging.ui.view.SciProgress;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.robertlevonyan.views.chip.Chip;

public final class FragmentStreamNewBinding {
  @NonNull
  public final RelativeLayout adContainer;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final CircularRevealCardView cardView;

  @NonNull
  public final ChipTagsView chipLayout;

  @NonNull
  public final CATextView emptyStateAction;

  @NonNull
  public final AppCompatImageView emptyStateIcon;

  @NonNull
  public final CATextView emptyStateText;

  @NonNull
  public final CATextView enableButton;

  @NonNull
  public final AppCompatRadioButton enableRadioButton;

  @NonNull
  public final CATextView hideButton;

  @NonNull
  public final AppCompatRadioButton hideRadioButton;

  @NonNull
  public final View line;

  @NonNull
  public final MessageListRecyclerView messageList;

  @NonNull
  public final ConstraintLayout previewRoot;

  @NonNull
  public final ScrollView previewRootParent;

  @NonNull
  public final SciProgress progressOptimization;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final LinearLayout richCardContainer;

  @NonNull
  public final LinearLayout richCardContainer2;

  @NonNull
  public final CATextView streamContentPreview;

  @NonNull
  public final SwipyRefreshLayout swipeToRefresh;

  @NonNull
  public final CATextView titleStreamPreview;

  /**
   * The root arrives first, then the views in lookup order, with the same root again as rlBottom.
   * The root, addTag, fab, previewBody, previewBody2, rlBottom, tagHeader and tagsHelp are
   * accepted but held by no field; they matter only as views bind requires.
   */
  private FragmentStreamNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout adContainer, @NonNull Chip addTag,
      @NonNull ConstraintLayout bottomBar, @NonNull CircularRevealCardView cardView,
      @NonNull ChipTagsView chipLayout, @NonNull CATextView emptyStateAction,
      @NonNull AppCompatImageView emptyStateIcon, @NonNull CATextView emptyStateText,
      @NonNull CATextView enableButton, @NonNull AppCompatRadioButton enableRadioButton,
      @NonNull ImageButton fab, @NonNull CATextView hideButton,
      @NonNull AppCompatRadioButton hideRadioButton, @NonNull View line,
      @NonNull MessageListRecyclerView messageList, @NonNull CATextView previewBody,
      @NonNull CATextView previewBody2, @NonNull ConstraintLayout previewRoot,
      @NonNull ScrollView previewRootParent, @NonNull SciProgress progressOptimization,
      @NonNull RadioGroup radioGroup, @NonNull LinearLayout richCardContainer,
      @NonNull LinearLayout richCardContainer2, @NonNull ConstraintLayout rlBottom,
      @NonNull CATextView streamContentPreview, @NonNull SwipyRefreshLayout swipeToRefresh,
      @NonNull LinearLayout tagHeader, @NonNull ImageButton tagsHelp,
      @NonNull CATextView titleStreamPreview) {
    this.adContainer = adContainer;
    this.bottomBar = bottomBar;
    this.cardView = cardView;
    this.chipLayout = chipLayout;
    this.emptyStateAction = emptyStateAction;
    this.emptyStateIcon = emptyStateIcon;
    this.emptyStateText = emptyStateText;
    this.enableButton = enableButton;
    this.enableRadioButton = enableRadioButton;
    this.hideButton = hideButton;
    this.hideRadioButton = hideRadioButton;
    this.line = line;
    this.messageList = messageList;
    this.previewRoot = previewRoot;
    this.previewRootParent = previewRootParent;
    this.progressOptimization = progressOptimization;
    this.radioGroup = radioGroup;
    this.richCardContainer = richCardContainer;
    this.richCardContainer2 = richCardContainer2;
    this.streamContentPreview = streamContentPreview;
    this.swipeToRefresh = swipeToRefresh;
    this.titleStreamPreview = titleStreamPreview;
  }

  /**
   * rootView must be the layout's ConstraintLayout root and must contain all 28 ids below. Because
   * findViewById searches every descendant, each id may sit at any depth.
   */
  @NonNull
  public static FragmentStreamNewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // Each step sets id before it looks up the view, so a break leaves id naming the first view
    // that is absent. For example, if radio_group is missing, the error names radio_group even
    // when tags_help is also missing, because tags_help is looked up later.
    missingId: {
      id = R.id.ad_container;
      // Each lookup casts to the declared type. An id that is present but bound to a different
      // view class throws ClassCastException instead of breaking out.
      RelativeLayout adContainer = rootView.findViewById(id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.add_tag;
      Chip addTag = rootView.findViewById(id);
      if (addTag == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      ConstraintLayout bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.card_view;
      CircularRevealCardView cardView = rootView.findViewById(id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.chip_layout;
      ChipTagsView chipLayout = rootView.findViewById(id);
      if (chipLayout == null) {
        break missingId;
      }

      id = R.id.empty_state_action;
      CATextView emptyStateAction = rootView.findViewById(id);
      if (emptyStateAction == null) {
        break missingId;
      }

      id = R.id.empty_state_icon;
      AppCompatImageView emptyStateIcon = rootView.findViewById(id);
      if (emptyStateIcon == null) {
        break missingId;
      }

      id = R.id.empty_state_text;
      CATextView emptyStateText = rootView.findViewById(id);
      if (emptyStateText == null) {
        break missingId;
      }

      id = R.id.enable_button;
      CATextView enableButton = rootView.findViewById(id);
      if (enableButton == null) {
        break missingId;
      }

      id = R.id.enable_radio_button;
      AppCompatRadioButton enableRadioButton = rootView.findViewById(id);
      if (enableRadioButton == null) {
        break missingId;
      }

      id = R.id.fab;
      ImageButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.hide_button;
      CATextView hideButton = rootView.findViewById(id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.hide_radio_button;
      AppCompatRadioButton hideRadioButton = rootView.findViewById(id);
      if (hideRadioButton == null) {
        break missingId;
      }

      id = R.id.line;
      View line = rootView.findViewById(id);
      if (line == null) {
        break missingId;
      }

      id = R.id.message_list;
      MessageListRecyclerView messageList = rootView.findViewById(id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.preview_body;
      CATextView previewBody = rootView.findViewById(id);
      if (previewBody == null) {
        break missingId;
      }

      id = R.id.preview_body_2;
      CATextView previewBody2 = rootView.findViewById(id);
      if (previewBody2 == null) {
        break missingId;
      }

      id = R.id.preview_root;
      ConstraintLayout previewRoot = rootView.findViewById(id);
      if (previewRoot == null) {
        break missingId;
      }

      id = R.id.preview_root_parent;
      ScrollView previewRootParent = rootView.findViewById(id);
      if (previewRootParent == null) {
        break missingId;
      }

      id = R.id.progress_optimization;
      SciProgress progressOptimization = rootView.findViewById(id);
      if (progressOptimization == null) {
        break missingId;
      }

      id = R.id.radio_group;
      RadioGroup radioGroup = rootView.findViewById(id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.rich_card_container;
      LinearLayout richCardContainer = rootView.findViewById(id);
      if (richCardContainer == null) {
        break missingId;
      }

      id = R.id.rich_card_container_2;
      LinearLayout richCardContainer2 = rootView.findViewById(id);
      if (richCardContainer2 == null) {
        break missingId;
      }

      // The root cast sits in the middle of the lookups. If one of the first 23 ids, ad_container
      // through rich_card_container_2, is missing, the NullPointerException comes first. If all 23
      // are present but the root is not a ConstraintLayout, ClassCastException is thrown here, and
      // the last five ids are never checked.
      ConstraintLayout rlBottom = (ConstraintLayout) rootView;

      id = R.id.stream_content_preview;
      CATextView streamContentPreview = rootView.findViewById(id);
      if (streamContentPreview == null) {
        break missingId;
      }

      id = R.id.swipe_to_refresh;
      SwipyRefreshLayout swipeToRefresh = rootView.findViewById(id);
      if (swipeToRefresh == null) {
        break missingId;
      }

      id = R.id.tag_header;
      LinearLayout tagHeader = rootView.findViewById(id);
      if (tagHeader == null) {
        break missingId;
      }

      id = R.id.tags_help;
      ImageButton tagsHelp = rootView.findViewById(id);
      if (tagsHelp == null) {
        break missingId;
      }

      id = R.id.title_stream_preview;
      CATextView titleStreamPreview = rootView.findViewById(id);
      if (titleStreamPreview == null) {
        break missingId;
      }

      // rlBottom is passed twice, as the root argument and in its own slot, so both parameters
      // refer to the same object.
      return new FragmentStreamNewBinding(rlBottom, adContainer, addTag, bottomBar,
          cardView, chipLayout, emptyStateAction, emptyStateIcon, emptyStateText, enableButton,
          enableRadioButton, fab, hideButton, hideRadioButton, line, messageList, previewBody,
          previewBody2, previewRoot, previewRootParent, progressOptimization, radioGroup,
          richCardContainer, richCardContainer2, rlBottom, streamContentPreview, swipeToRefresh,
          tagHeader, tagsHelp, titleStreamPreview);
    }
    // Reached only through a break. getResourceName converts the id kept in id into a name such as
    // package:id/fab.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException message tells which required view was absent from the tree passed
    // to bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
