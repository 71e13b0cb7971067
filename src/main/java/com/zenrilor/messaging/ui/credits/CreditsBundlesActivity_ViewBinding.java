/*
 * Binds the three views that CreditsBundlesActivity uses, finding each one by id in the given root
 * and storing it in the activity's fields; the required-view lookups fail if a view is missing or
 * has the wrong type. unbind clears those fields and marks this binding as used, so a second
 * unbind throws IllegalStateException.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;

public class CreditsBundlesActivity_ViewBinding extends CACompatActivity_ViewBinding
{
	private CreditsBundlesActivity target;

	public CreditsBundlesActivity_ViewBinding(CreditsBundlesActivity target, View source)
	{
		super(target, source);

		this.target = target;

		target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
		target.bundlesLayout = Utils.findRequiredViewAsType(source, R.id.bundles_layout, "field 'bundlesLayout'", LinearLayout.class);
		target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ProgressBar.class);
	}

	@Override
	public void unbind()
	{
		CreditsBundlesActivity target = this.target;
		if(target==null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mRoot = null;
		target.bundlesLayout = null;
		target.loading = null;

		super.unbind();
	}
}
