package com.zenrilor.messaging.ui.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

/**
 * Binds the fragment's fields to views in source, in ButterKnife's generated form. Each
 * findRequired call throws if the id is absent or the view has the wrong type.
 */
public class SearchFragment_ViewBinding implements Unbinder {
  private SearchFragment target;

  private View viewSortButton;

  public SearchFragment_ViewBinding(final SearchFragment target, View source) {
    this.target = target;

    View view;
    target.mEmptyState = Utils.findRequiredView(source, R.id.empty_state, "field 'mEmptyState'");
    target.contactsLabel = Utils.findRequiredViewAsType(source, R.id.contacts_label, "field 'contactsLabel'", CATextView.class);
    target.conversationLabel = Utils.findRequiredViewAsType(source, R.id.text_conversations_label, "field 'conversationLabel'", CATextView.class);
    target.contactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.contacts_recycler_view, "field 'contactsRecyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.sort_button, "field 'sortButton' and method 'onSortButtonClick'");
    target.sortButton = Utils.castView(view, R.id.sort_button, "field 'sortButton'", ImageButton.class);
    viewSortButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSortButtonClick();
      }
    });
    target.mEmptyStateIcon = Utils.findRequiredViewAsType(source, R.id.empty_state_icon, "field 'mEmptyStateIcon'", ImageView.class);
    target.mEmptyStateText = Utils.findRequiredViewAsType(source, R.id.empty_state_text, "field 'mEmptyStateText'", CATextView.class);
  }

  @Override
  public void unbind() {
    SearchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyState = null;
    target.contactsLabel = null;
    target.conversationLabel = null;
    target.contactsRecyclerView = null;
    target.progressBar = null;
    target.sortButton = null;
    target.mEmptyStateIcon = null;
    target.mEmptyStateText = null;

    viewSortButton.setOnClickListener(null);
    viewSortButton = null;
  }
}
