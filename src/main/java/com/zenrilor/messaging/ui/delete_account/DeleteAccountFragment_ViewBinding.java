/*
 * Connects DeleteAccountFragment's annotated fields to views in the inflated layout and routes
 * delete-button clicks to onDeleteButtonClick. Each lookup is required, so a layout missing any of
 * the four ids fails at bind time with a message naming the field. The button view is kept so
 * unbind can detach its listener; unbind clears the fields and the target and may run only once.
 */
package com.zenrilor.messaging.ui.delete_account;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

public class DeleteAccountFragment_ViewBinding implements Unbinder {
  private DeleteAccountFragment target;

  private View view7f090135;

  public DeleteAccountFragment_ViewBinding(final DeleteAccountFragment target, View source) {
    this.target = target;

    View view;
    target.onceDeleteList = Utils.findRequiredViewAsType(source, R.id.once_delete_list_help, "field 'onceDeleteList'", CATextView.class);
    target.deletingAccountList = Utils.findRequiredViewAsType(source, R.id.deleting_your_account_help, "field 'deletingAccountList'", CATextView.class);
    view = Utils.findRequiredView(source, R.id.btn_delete_account, "field 'deleteAccountButton' and method 'onDeleteButtonClick'");
    target.deleteAccountButton = Utils.castView(view, R.id.btn_delete_account, "field 'deleteAccountButton'", AppCompatButton.class);
    view7f090135 = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap calls onDeleteButtonClick
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteButtonClick();
      }
    });
    target.inputLayout = Utils.findRequiredViewAsType(source, R.id.input_container, "field 'inputLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DeleteAccountFragment target = this.target;
    // A second unbind finds the target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onceDeleteList = null;
    target.deletingAccountList = null;
    target.deleteAccountButton = null;
    target.inputLayout = null;

    view7f090135.setOnClickListener(null);
    view7f090135 = null;
  }
}
