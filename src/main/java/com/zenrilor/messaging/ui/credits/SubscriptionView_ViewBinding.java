/*
 * Connects the annotated fields of a SubscriptionView to the child views found under a source
 * view, and clears them again on unbind.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

/**
 * Holds the bound card so unbind can null its fields; a null target marks the bindings as already
 * cleared.
 */
public class SubscriptionView_ViewBinding implements Unbinder {
  private SubscriptionView target;

  public SubscriptionView_ViewBinding(SubscriptionView target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another class throws, naming the quoted
    // field in the message.
    target.buyButton = Utils.findRequiredViewAsType(source, R.id.buy_button, "field 'buyButton'", Button.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.bundle_header, "field 'title'", CATextView.class);
    target.cost = Utils.findRequiredViewAsType(source, R.id.bundle_cost, "field 'cost'", CATextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.bundle_description, "field 'description'", CATextView.class);
    target.unitCost = Utils.findRequiredViewAsType(source, R.id.bulk_unit, "field 'unitCost'", CATextView.class);
    target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
    target.expirationView = Utils.findRequiredViewAsType(source, R.id.bundle_expiration_date, "field 'expirationView'", CATextView.class);
  }

  @Override
  public void unbind() {
    SubscriptionView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is nulled before the fields are cleared, so a second unbind call throws instead of
    // doing nothing.
    this.target = null;

    target.buyButton = null;
    target.title = null;
    target.cost = null;
    target.description = null;
    target.unitCost = null;
    target.iconView = null;
    target.expirationView = null;
  }
}
