/*
 * A card for one credit bundle that shows its name, price and description with a buy button tinted
 * in the theme color. Built from store SkuDetails, it shows the price and the title up to any
 * parenthesis. Built from layout XML, it fills from styled attributes, hides the price and
 * disables the buy button, and when CreditsBundlesActivity.supportsPurchases() is false it also
 * dims the card and labels the button unavailable.
 */
package com.zenrilor.messaging.ui.credits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.SkuDetails;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.view.CATextView;

public class CreditBundleView extends FrameLayout {

	@BindView(R.id.icon)
	public ImageView iconView;
	@BindView(R.id.bulk_unit)
	public CATextView unitCost;
	@BindView(R.id.buy_button)
	public Button buyButton;
	@BindView(R.id.bundle_header)
	public CATextView title;
	@BindView(R.id.bundle_cost)
	public CATextView cost;
	@BindView(R.id.bundle_description)
	public CATextView description;
	private String bundleCost;
	private String bundleDescription;
	private String bundleName;
	private String bundleSKU;

	public CreditBundleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CreditBundleView(Context context, SkuDetails skuDetails) {
		super(context);
		init(context, skuDetails);
	}

	/**
	 * Each init inflates the layout before ButterKnife.bind, because the bound views exist only
	 * after addView.
	 */
	private void init(Context context, SkuDetails skuDetails) {
		if (null != skuDetails) {
			bundleSKU = skuDetails.getSku();
			if (CreditsBundlesActivity.supportsPurchases()) {
				switch (bundleSKU) {
					case "mei100":
					case "mei10":
					case "mei1000":
					default:
						break;
				}
			}
			bundleCost = skuDetails.getPrice();
			bundleDescription = skuDetails.getDescription();
			bundleName = skuDetails.getTitle();
		}
		addView(inflate(context, R.layout.layout_credit_bundle, null));
		ButterKnife.bind(this);
		cost.setText(bundleCost);
		// Splitting on a literal parenthesis keeps the text before it, so "Pack A (extra)" becomes
		// "Pack A " with its trailing space, and a title without one is used whole.
		title.setText(bundleName.split("\\(")[0]);
		description.setText(bundleDescription);
		// The per-unit label is hidden on both construction paths.
		unitCost.setVisibility(GONE);
		LiveViewManager.registerView(CAPreference.THEME, this, value -> {
			buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
			buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
		});
	}

	@SuppressLint("SetTextI18n")
	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			// The styled indices used are 1 for cost, 2 for description and 3 for name, and the
			// array is recycled once they are read.
			TypedArray a = getContext().obtainStyledAttributes(attrs, com.zenrilor.R.styleable.CreditBundleView, defStyle, 0);
			a.getString(0);
			bundleDescription = a.getString(2);
			bundleCost = a.getString(1);
			bundleName = a.getString(3);
			a.recycle();
		}
		addView(inflate(context, R.layout.layout_credit_bundle, null));
		ButterKnife.bind(this);
		cost.setText(bundleCost);
		cost.setVisibility(GONE);
		title.setText(bundleName);
		description.setText(bundleDescription);
		unitCost.setVisibility(GONE);
		// Cards built from XML never get an enabled buy button here, and their cost is set but
		// hidden.
		buyButton.setEnabled(false);
		LiveViewManager.registerView(CAPreference.THEME, this, value -> {
			buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
			buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
		});
		// When purchases are unsupported the card is greyed out, with the text views disabled at
		// 0.88 alpha and the button and icon at 0.44.
		if (!CreditsBundlesActivity.supportsPurchases()) {
			cost.setEnabled(false);
			title.setEnabled(false);
			description.setEnabled(false);
			buyButton.setText(getContext().getString(R.string.unavailable));
			buyButton.setAlpha(.44f);
			title.setAlpha(.88f);
			description.setAlpha(.88f);
			cost.setAlpha(.88f);
			iconView.setAlpha(.44f);
		}
	}

}
