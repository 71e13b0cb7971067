/*
 * Looks up the six views of a bundle card by id into its public fields and clears them on unbind,
 * with no base binding to chain to.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

public class CreditBundleView_ViewBinding implements Unbinder {
  private CreditBundleView target;

  public CreditBundleView_ViewBinding(CreditBundleView target, View source) {
    this.target = target;

    // A missing view, or one of the wrong class, fails here with the field named in the message.
    target.buyButton = Utils.findRequiredViewAsType(source, R.id.buy_button, "field 'buyButton'", Button.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.bundle_header, "field 'title'", CATextView.class);
    target.cost = Utils.findRequiredViewAsType(source, R.id.bundle_cost, "field 'cost'", CATextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.bundle_description, "field 'description'", CATextView.class);
    target.unitCost = Utils.findRequiredViewAsType(source, R.id.bulk_unit, "field 'unitCost'", CATextView.class);
    target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
  }

  @Override
  public void unbind() {
    CreditBundleView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw IllegalStateException.
    this.target = null;

    target.buyButton = null;
    target.title = null;
    target.cost = null;
    target.description = null;
    target.unitCost = null;
    target.iconView = null;
  }
}
