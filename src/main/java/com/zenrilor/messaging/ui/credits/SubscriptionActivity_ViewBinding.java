/*
 * Binds the three views that SubscriptionActivity marks with @BindView by looking them up in the
 * source view, and nulls them again on unbind.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;

public class SubscriptionActivity_ViewBinding extends CACompatActivity_ViewBinding {
  private SubscriptionActivity target;

  public SubscriptionActivity_ViewBinding(SubscriptionActivity target, View source) {
    super(target, source);

    this.target = target;

    // The required lookups throw when an ID is missing or has the wrong type, naming the field in
    // the message.
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.bundlesLayout = Utils.findRequiredViewAsType(source, R.id.bundles_layout, "field 'bundlesLayout'", LinearLayout.class);
    target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SubscriptionActivity target = this.target;
    // A second unbind throws; target is cleared before the fields, so the bindings are released
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.bundlesLayout = null;
    target.loading = null;

    super.unbind();
  }
}
