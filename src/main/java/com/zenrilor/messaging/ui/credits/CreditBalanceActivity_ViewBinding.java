/*
 * Fills the activity's eleven view fields from a source view and clears them again, layered on the
 * base activity binding that both the constructor and unbind call into.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class CreditBalanceActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private CreditBalanceActivity target;

  public CreditBalanceActivity_ViewBinding(CreditBalanceActivity target, View source) {
    // The base class binds its own fields first, so they are set before these.
    super(target, source);

    this.target = target;

    // Each lookup is required, so a missing id, or for the typed calls a view of another class,
    // fails here with the quoted field name in the message.
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.balanceTitle = Utils.findRequiredViewAsType(source, R.id.balance_token_title, "field 'balanceTitle'", CATextView.class);
    target.tokenValue = Utils.findRequiredViewAsType(source, R.id.token_value, "field 'tokenValue'", CATextView.class);
    target.refreshButton = Utils.findRequiredViewAsType(source, R.id.refresh_button, "field 'refreshButton'", AppCompatImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    target.helpText = Utils.findRequiredViewAsType(source, R.id.credits_help_text, "field 'helpText'", CATextView.class);
    target.buyCreditsButton = Utils.findRequiredViewAsType(source, R.id.button_credits, "field 'buyCreditsButton'", Button.class);
    target.inappSubscriptions = Utils.findRequiredViewAsType(source, R.id.inapp_subscription, "field 'inappSubscriptions'", Button.class);
    target.creditsLayout = Utils.findRequiredViewAsType(source, R.id.buy_credits, "field 'creditsLayout'", ConstraintLayout.class);
    target.redeemCreditsButton = Utils.findRequiredViewAsType(source, R.id.redeem_credits_button, "field 'redeemCreditsButton'", Button.class);
    target.watchVideosButton = Utils.findRequiredViewAsType(source, R.id.earn_credits_button, "field 'watchVideosButton'", Button.class);
  }

  @Override
  public void unbind() {
    CreditBalanceActivity target = this.target;
    // target is nulled before the fields are cleared, so a second unbind throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.balanceTitle = null;
    target.tokenValue = null;
    target.refreshButton = null;
    target.title = null;
    target.helpText = null;
    target.buyCreditsButton = null;
    target.inappSubscriptions = null;
    target.creditsLayout = null;
    target.redeemCreditsButton = null;
    target.watchVideosButton = null;

    // Base bindings are released last, the reverse of the constructor's order.
    super.unbind();
  }
}
