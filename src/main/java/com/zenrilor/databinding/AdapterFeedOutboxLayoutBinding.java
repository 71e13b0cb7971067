/*
 * Gives typed access to the child views of the feed outbox row layout, so callers need no id
 * lookups of their own. inflate builds the tree from R.layout.adapter_feed_outbox_layout, attaches
 * it to a parent only on request, and then calls bind. Callers that already hold an inflated tree
 * can call bind directly. bind checks 17 ids in a set order and throws at the first one that is
 * absent, so no instance is built unless every required view is present. After construction the
 * instance stays unchanged, and getRoot hands back the root given to bind.
 */
package com.zenrilor.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.submanagement.SubscriptionView;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;

public final class AdapterFeedOutboxLayoutBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MAEmojiTextView SMSBodyText;

  @NonNull
  public final CATextView SMStimeText;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final ImageView deliveredIndicator;

  @NonNull
  public final AppCompatImageView detailsFlag;

  @NonNull
  public final LinearLayout mmsView;

  @NonNull
  public final LinearLayout richCardsContainer;

  @NonNull
  public final HorizontalScrollView richCardsContainerParent;

  @NonNull
  public final View space;

  @NonNull
  public final View spaceIndicator;

  /**
   * The parameters follow bind's lookup order after the root. Views without a matching field are
   * accepted but not kept; they count only as views bind demands.
   */
  private AdapterFeedOutboxLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull MAEmojiTextView SMSBodyText, @NonNull CATextView SMSdeliveryText,
      @NonNull CATextView SMStimeText, @NonNull CATextView SMStypeText,
      @NonNull AvatarView avatar, @NonNull ImageView deliveredIndicator,
      @NonNull AppCompatImageView detailsFlag, @NonNull ImageView detailsIndicator,
      @NonNull ViewStub mmsDownloadingViewStub, @NonNull LinearLayout mmsView,
      @NonNull LinearLayout richCardsContainer,
      @NonNull HorizontalScrollView richCardsContainerParent, @NonNull ImageView sentIndicator,
      @NonNull View space, @NonNull View spaceIndicator, @NonNull CATextView subscriptionPrefix,
      @NonNull SubscriptionView subscriptionReceived) {
    this.rootView = rootView;
    this.SMSBodyText = SMSBodyText;
    this.SMStimeText = SMStimeText;
    this.avatar = avatar;
    this.deliveredIndicator = deliveredIndicator;
    this.detailsFlag = detailsFlag;
    this.mmsView = mmsView;
    this.richCardsContainer = richCardsContainer;
    this.richCardsContainerParent = richCardsContainerParent;
    this.space = space;
    this.spaceIndicator = spaceIndicator;
  }

  /**
   * For a binding made by inflate, this is the inflated layout root, not the parent it may have
   * been added to.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterFeedOutboxLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // parent is used only to produce layout params. With false, inflate returns the layout's own
    // root, which bind later casts to ConstraintLayout; with true it would return parent instead.
    View root = inflater.inflate(R.layout.adapter_feed_outbox_layout, parent, false);
    // The root is appended as parent's last child only when requested. Otherwise the caller
    // receives a detached tree.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("ResourceType")
  @NonNull
  public static AdapterFeedOutboxLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // id is overwritten before every lookup, so when a break leaves the block it still holds the
    // id that was not found. If delivered_indicator and sent_indicator are both absent,
    // delivered_indicator is the one reported.
    missingId: {
      id = R.id.SMSBodyText;
      // The generic findViewById casts its result to the variable's type. A view that has this id
      // but another class fails with ClassCastException before the null check.
      MAEmojiTextView SMSBodyText = rootView.findViewById(id);
      if (SMSBodyText == null) {
        break missingId;
      }

      id = R.id.SMSdeliveryText;
      CATextView SMSdeliveryText = rootView.findViewById(id);
      if (SMSdeliveryText == null) {
        break missingId;
      }

      id = R.id.SMStimeText;
      CATextView SMStimeText = rootView.findViewById(id);
      if (SMStimeText == null) {
        break missingId;
      }

      id = R.id.SMStypeText;
      CATextView SMStypeText = rootView.findViewById(id);
      if (SMStypeText == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarView avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.delivered_indicator;
      ImageView deliveredIndicator = rootView.findViewById(id);
      if (deliveredIndicator == null) {
        break missingId;
      }

      id = R.id.details_flag;
      AppCompatImageView detailsFlag = rootView.findViewById(id);
      if (detailsFlag == null) {
        break missingId;
      }

      id = R.id.details_indicator;
      ImageView detailsIndicator = rootView.findViewById(id);
      if (detailsIndicator == null) {
        break missingId;
      }

      id = R.id.mms_downloading_view_stub;
      ViewStub mmsDownloadingViewStub = rootView.findViewById(id);
      if (mmsDownloadingViewStub == null) {
        break missingId;
      }

      id = R.id.mms_view;
      LinearLayout mmsView = rootView.findViewById(id);
      if (mmsView == null) {
        break missingId;
      }

      id = R.id.rich_cards_container;
      LinearLayout richCardsContainer = rootView.findViewById(id);
      if (richCardsContainer == null) {
        break missingId;
      }

      id = R.id.rich_cards_container_parent;
      HorizontalScrollView richCardsContainerParent = rootView.findViewById(id);
      if (richCardsContainerParent == null) {
        break missingId;
      }

      id = R.id.sent_indicator;
      ImageView sentIndicator = rootView.findViewById(id);
      if (sentIndicator == null) {
        break missingId;
      }

      id = R.id.space;
      View space = rootView.findViewById(id);
      if (space == null) {
        break missingId;
      }

      id = R.id.space_indicator;
      View spaceIndicator = rootView.findViewById(id);
      if (spaceIndicator == null) {
        break missingId;
      }

      id = R.id.subscription_prefix;
      CATextView subscriptionPrefix = rootView.findViewById(id);
      if (subscriptionPrefix == null) {
        break missingId;
      }

      id = R.id.subscription_received;
      SubscriptionView subscriptionReceived = rootView.findViewById(id);
      if (subscriptionReceived == null) {
        break missingId;
      }

      // The root cast comes after every lookup has passed. So a wrong root type shows up as
      // ClassCastException only when all 17 views exist.
      return new AdapterFeedOutboxLayoutBinding((ConstraintLayout) rootView, SMSBodyText,
          SMSdeliveryText, SMStimeText, SMStypeText, avatar, deliveredIndicator, detailsFlag,
          detailsIndicator, mmsDownloadingViewStub, mmsView, richCardsContainer,
          richCardsContainerParent, sentIndicator, space, spaceIndicator, subscriptionPrefix,
          subscriptionReceived);
    }
    // Only a break leads here. The stored id becomes a readable name such as
    // package:id/space_indicator.
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown message carries that name, which tells the maintainer which id the outbox layout
    // lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
