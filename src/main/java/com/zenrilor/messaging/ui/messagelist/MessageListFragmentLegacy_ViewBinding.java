/*
 * Binds the legacy message list fragment's views from a given root view into its fields and wires
 * one click handler, then undoes both in unbind. The constructor must run before unbind, and
 * unbind works once only: a second call throws. The click target is kept in its own field because,
 * unlike the others, it holds a listener that unbind must remove.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.ComposeView;
import com.zenrilor.messaging.ui.view.MessageListRecyclerView;

public class MessageListFragmentLegacy_ViewBinding implements Unbinder {
  private MessageListFragmentLegacy target;

  /**
   * Holds the empty-state action view only so unbind can detach its click listener. It is null
   * after unbind.
   */
  private View emptyStateActionView;

  public MessageListFragmentLegacy_ViewBinding(final MessageListFragmentLegacy target,
      View source) {
    this.target = target;

    // Every lookup in this constructor is required, so the layout must contain each of these ids.
    // A missing id or a view of another class throws, with the quoted field name in the message.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.conversation, "field 'mRecyclerView'", MessageListRecyclerView.class);
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRootView'", ConstraintLayout.class);
    target.mComposeView = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mComposeView'", ComposeView.class);
    target.mDisabledReplies = Utils.findRequiredViewAsType(source, R.id.disabled_replies, "field 'mDisabledReplies'", CATextView.class);
    target.alertLayoutViewStub = Utils.findRequiredViewAsType(source, R.id.view_mei_alert_view_stub, "field 'alertLayoutViewStub'", ViewStub.class);
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.container_search_results, "field 'searchLayout'", ConstraintLayout.class);
    target.goForwardImage = Utils.findRequiredViewAsType(source, R.id.go_forward_image, "field 'goForwardImage'", ImageView.class);
    target.goPreviousImage = Utils.findRequiredViewAsType(source, R.id.go_previous_image, "field 'goPreviousImage'", ImageView.class);
    target.closeSearch = Utils.findRequiredViewAsType(source, R.id.close_search, "field 'closeSearch'", AppCompatImageView.class);
    target.resultsSummary = Utils.findRequiredViewAsType(source, R.id.search_results_summary, "field 'resultsSummary'", CATextView.class);
    target.scrollToBottom = Utils.findRequiredViewAsType(source, R.id.scrollBottomButton, "field 'scrollToBottom'", ImageView.class);
    target.scrollBottomView = Utils.findRequiredViewAsType(source, R.id.scrollBottom, "field 'scrollBottomView'", LinearLayout.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'sendButton'", AppCompatImageButton.class);
    target.skipView = Utils.findRequiredViewAsType(source, R.id.skip_view, "field 'skipView'", CATextView.class);
    target.mEmptyStateIcon = Utils.findRequiredViewAsType(source, R.id.empty_state_icon, "field 'mEmptyStateIcon'", ImageView.class);
    target.mEmptyStateText = Utils.findRequiredViewAsType(source, R.id.empty_state_text, "field 'mEmptyStateText'", CATextView.class);
    // The view is fetched once untyped and then cast for the field. That way the same instance
    // fills mEmptyStateAction and receives the listener. The quoted text names both the field and
    // the method for error messages.
    View view = Utils.findRequiredView(source, R.id.empty_state_action, "field 'mEmptyStateAction' and method 'onActionClick'");
    target.mEmptyStateAction = Utils.castView(view, R.id.empty_state_action, "field 'mEmptyStateAction'", CATextView.class);
    emptyStateActionView = view;
    // The debouncing listener drops further clicks until its re-enable has run on the main thread,
    // so a very fast double tap calls onActionClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionClick();
      }
    });
  }

  @Override
  public void unbind() {
    MessageListFragmentLegacy target = this.target;
    // The stored target is the flag that binding is still live. Clearing it before the fields
    // makes any repeated unbind fail fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mRootView = null;
    target.mComposeView = null;
    target.mDisabledReplies = null;
    target.alertLayoutViewStub = null;
    target.searchLayout = null;
    target.goForwardImage = null;
    target.goPreviousImage = null;
    target.closeSearch = null;
    target.resultsSummary = null;
    target.scrollToBottom = null;
    target.scrollBottomView = null;
    target.sendButton = null;
    target.skipView = null;
    target.mEmptyStateIcon = null;
    target.mEmptyStateText = null;
    target.mEmptyStateAction = null;

    // Removing the listener drops the anonymous class's reference to the fragment, so the view no
    // longer calls onActionClick after unbind.
    emptyStateActionView.setOnClickListener(null);
    emptyStateActionView = null;
  }
}
