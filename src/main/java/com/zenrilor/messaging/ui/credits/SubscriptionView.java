/*
 * Renders one subscription offer card as a frame that inflates the subscription layout, binds its
 * child views and fills in the title, price, description, unit label and expiration line. A card
 * declared in XML takes its text from styled attributes and stays a static preview: price and unit
 * lines are hidden and the buy button is disabled. A card built from a billing SkuDetails uses the
 * SKU id to pick the offer type, then reads stored subscription preferences to choose the button
 * label and expiration text. Both setup paths fill the shared string fields and the type field
 * before copying them into the views, and both tint the buy button from the theme.
 */
package com.zenrilor.messaging.ui.credits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.SkuDetails;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.DateFormatter;

/**
 * The bound child views are public fields so the binding class can assign them; they stay null
 * until ButterKnife.bind runs inside init.
 */
public class SubscriptionView extends FrameLayout {
    @BindView(R.id.buy_button) public Button buyButton;
    @BindView(R.id.bundle_header) public CATextView title;
    @BindView(R.id.bundle_cost) public CATextView cost;
    @BindView(R.id.bundle_description) public CATextView description;
    @BindView(R.id.bulk_unit) public CATextView unitCost;
    @BindView(R.id.icon) public ImageView iconView;
    @BindView(R.id.bundle_expiration_date) public CATextView expirationView;

    /**
     * Display text for the card, filled from XML attributes or from SkuDetails and preferences
     * before being copied into the views; each stays null when its source gives nothing.
     */
    private String bundleAmt;
    private String bundleCost;
    private String bundleDescription;
    private String bundleName;
    private String expirationDate;

    /**
     * Offer kinds a card can show; the SkuDetails path branches on this to choose which set of
     * subscription preferences to read.
     */
    enum BundleSubscriptionType {
        adsFreeMonth,
        aiFreeMonth
    }


    /**
     * Defaults to aiFreeMonth, so the AI branch runs when skuDetails is null, when the SKU id
     * matches neither known id, or when subscriptions are unsupported.
     */
    public SubscriptionView.BundleSubscriptionType type = SubscriptionView.BundleSubscriptionType.aiFreeMonth;

    /**
     * Inflation constructor: reads the card text from XML attributes with no default style.
     */
    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Programmatic constructor for a card that describes one billing product; a null skuDetails
     * skips the SKU-based setup.
     */
    public SubscriptionView(Context context,
            SkuDetails skuDetails) {
        super(context);
        init(context, skuDetails);
    }

    /**
     * Sets up an XML-declared card: it shows name, description and expiration text from
     * attributes, hides the price and unit lines, keeps the buy button disabled, and fades the
     * card when subscriptions are unsupported.
     */
    @SuppressLint("SetTextI18n")
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.SubscriptionView, defStyle, 0
            );

            // Attributes are read by index into R.styleable.SubscriptionView, so these positions
            // must follow the order of that array. A missing attribute yields null.
            bundleAmt = a.getString(
                    0
            );
            // Indexes 2, 1, 4 and 3 are read out of order; only the pairing of index to field
            // matters, not the call order.
            bundleDescription = a.getString(
                    2
            );

            bundleCost = a.getString(
                    1
            );

            bundleName = a.getString(
                    4
            );

            expirationDate = a.getString(
                    3
            );

            // Returns the TypedArray to the shared pool, so this must follow the last getString,
            // since a recycled array must not be read.
            a.recycle();
        }

        // Inflating with a null root and then adding the view makes the layout a child of this
        // frame; ButterKnife.bind(this) looks up the ids under this view, so it must follow
        // addView or the required lookups find nothing.
        View view = View.inflate(context, R.layout.layout_subscription, null);
        addView(view);
        ButterKnife.bind(this);
        // The cost text is set but hidden on the next line, so an XML card never shows a price.
        cost.setText(bundleCost);
        cost.setVisibility(GONE);
        title.setText(bundleName);
        description.setText(bundleDescription);
        unitCost.setVisibility(GONE);
        buyButton.setEnabled(false);
        expirationView.setText(expirationDate);
        // Ties the button tint to the THEME preference through LiveViewManager, with this view as
        // the key; SRC_ATOP paints the theme color only over the opaque pixels of the background
        // drawable, which keeps its shape.
        LiveViewManager.registerView(CAPreference.THEME, this, value -> {
            buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
        });
        // When subscriptions are unsupported the card reads as unavailable: the button label
        // changes, the button and icon fade to 44% opacity and the text views to 88%.
        if (!SubscriptionActivity.supportsSubscription()) {
            cost.setEnabled(false);
            title.setEnabled(false);
            description.setEnabled(false);
            buyButton.setText(getContext().getString(R.string.unavailable));
            buyButton.setAlpha(0.44f);
            title.setAlpha(0.88f);
            description.setAlpha(0.88f);
            cost.setAlpha(0.88f);
            iconView.setAlpha(0.44f);
            expirationView.setAlpha(0.88f);
        }
    }

    /**
     * Fills the card from a billing product: the SKU id decides the type, the unit label and the
     * description source, then stored subscription preferences decide the button label and the
     * expiration line.
     */
    private void init(Context context, SkuDetails skuDetails) {
        View view = View.inflate(context, R.layout.layout_subscription, null);
        addView(view);
        ButterKnife.bind(this);
        if (skuDetails != null) {
            String subscriptionSkuID = skuDetails.getSku();

            // Type and the per-month unit label are set only when subscriptions are supported;
            // otherwise type keeps its default and bundleAmt stays null.
            if (SubscriptionActivity.supportsSubscription()) {
                if ("monthly_ai_polling".equals(subscriptionSkuID)) {
                    bundleAmt = context.getString(R.string.per_month);
                    type = BundleSubscriptionType.aiFreeMonth;
                } else if ("monthly_ads_free".equals(subscriptionSkuID)) {
                    bundleAmt = context.getString(R.string.per_month);
                    type = BundleSubscriptionType.adsFreeMonth;
                }
            }

            bundleCost = skuDetails.getPrice();
            bundleName = skuDetails.getTitle();
            // The ad-free description comes from the store, while the AI description is a local
            // format string whose placeholder is filled later from CONSECUTIVE_DAYS.
            if ("monthly_ads_free".equals(subscriptionSkuID)) {
                bundleDescription = skuDetails.getDescription();
            } else if ("monthly_ai_polling".equals(subscriptionSkuID)) {
                bundleDescription = context.getString(R.string.monthly_subscription_description_text);
            }
        }

        // Status strings are compared case-insensitively, and the first branch matching both the
        // subscriber flag and the status wins; a pair that matches no branch leaves the button
        // label and the expiration view as the layout defined them.
        if (type.equals(BundleSubscriptionType.aiFreeMonth)) {
            // get current ai subscription status
            boolean isSubscribed = CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER);
            String sub_status = CAPreferences.getString(CAPreference.SUBSCRIPTION_STATUS);
            boolean isAutoRenewal = CAPreferences.getBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL);
            expirationDate = CAPreferences.getString(CAPreference.SUBSCRIPTION_END_TIMESTAMP);
            // An end time stored as the text "null" or as empty falls back to now; any other
            // stored value must be a decimal millisecond count, because Long.parseLong throws
            // otherwise.
            if (expirationDate.equalsIgnoreCase("null") || expirationDate.isEmpty()) {
                expirationDate = String.valueOf(System.currentTimeMillis());
            }

            // Replaces the raw timestamp with a formatted date string, which the branches below
            // insert into their format resources.
            expirationDate = DateFormatter.getDate(getContext(), Long.parseLong(expirationDate));

            // Never subscribed: offer to subscribe and hide the date, with INVISIBLE still keeping
            // its space in the layout.
            if (!isSubscribed && sub_status.equalsIgnoreCase("inactive_never")) {
                buyButton.setText(context.getString(R.string.subscribe));
                expirationView.setVisibility(INVISIBLE);
            } else if (!isSubscribed && sub_status.equalsIgnoreCase("inactive_expired")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (isAutoRenewal) {
                    // got hidden field!
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    // exp_date
                    expirationView.setVisibility(VISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expired_date), expirationDate));
                    expirationView.setTextColor(getResources().getColor(R.color.red_dark));
                }
            } else if (!isSubscribed && sub_status.equalsIgnoreCase("inactive_canceled")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (isAutoRenewal) {
                    // got hidden field!
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    // exp_date
                    expirationView.setVisibility(VISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_status.equalsIgnoreCase("active_initial")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(VISIBLE);
                if (isAutoRenewal) {
                    // got renewal date
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_status.equalsIgnoreCase("active_canceled")) {
                buyButton.setText(context.getString(R.string.restore_subscription));
                if (isAutoRenewal) {
                    // got hidden field!
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    // exp_date
                    expirationView.setVisibility(VISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_status.equalsIgnoreCase("active_renewed")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(VISIBLE);
                if (isAutoRenewal) {
                    // got renewal date
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_status.equalsIgnoreCase("active_restored")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(VISIBLE);
                if (isAutoRenewal) {
                    // got renewal date
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            }
        } else { // Ad-free subscription
            // get current ads-removal subscription status
            boolean isSubscribed = CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER);
            String sub_ads_status = CAPreferences.getString(CAPreference.SUBSCRIPTION_ADS_STATUS);
            boolean isAutoRenewal = CAPreferences.getBoolean(CAPreference.IS_SUBSCRIPTION_ADS_AUTO_RENEWAL);
            expirationDate = CAPreferences.getString(CAPreference.SUBSCRIPTION_ADS_END_TIMESTAMP);
            if (expirationDate.equalsIgnoreCase("null") || expirationDate.isEmpty()) {
                expirationDate = String.valueOf(System.currentTimeMillis());
            }
            expirationDate = DateFormatter.getDate(getContext(), Long.parseLong(expirationDate));

            if (!isSubscribed && sub_ads_status.equalsIgnoreCase("inactive_never")) {
                buyButton.setText(context.getString(R.string.subscribe));
                expirationView.setVisibility(INVISIBLE);
            } else if (!isSubscribed && sub_ads_status.equalsIgnoreCase("inactive_expired")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (isAutoRenewal) {
                    // got hidden field!
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    // exp_date
                    expirationView.setVisibility(INVISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expired_date), expirationDate));
                    expirationView.setTextColor(getResources().getColor(R.color.red_dark));
                }
            } else if (!isSubscribed && sub_ads_status.equalsIgnoreCase("inactive_canceled")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (isAutoRenewal) {
                    // got hidden field!
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    // exp_date
                    expirationView.setVisibility(INVISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_ads_status.equalsIgnoreCase("active_initial")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(INVISIBLE);
                if (isAutoRenewal) {
                    // got renewal date
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_ads_status.equalsIgnoreCase("active_canceled")) {
                buyButton.setText(context.getString(R.string.restore_subscription));
                if (isAutoRenewal) {
                    // got hidden field!
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    // exp_date
                    expirationView.setVisibility(INVISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_ads_status.equalsIgnoreCase("active_renewed")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(INVISIBLE);
                if (isAutoRenewal) {
                    // got renewal date
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscribed && sub_ads_status.equalsIgnoreCase("active_restored")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(INVISIBLE);
                if (isAutoRenewal) {
                    // got renewal date
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            }
            // Runs after the status chain, so the expiration line stays hidden for the ad-free
            // card even when no status branch matched.
            expirationView.setVisibility(INVISIBLE);
        }

        // The views are filled only after the type branch, so both SKU kinds show the values
        // chosen above.
        cost.setText(bundleCost);
        // The store title is cut at its first "(", so "Plan (App)" shows as "Plan "; a title with
        // no parenthesis is kept whole.
        title.setText(bundleName.split("\\(")[0]);
        if (type.equals(BundleSubscriptionType.aiFreeMonth)) {
            // The AI description acts as a format pattern; with a pattern such as "Free for %s
            // days" and CONSECUTIVE_DAYS "7", the view shows "Free for 7 days".
            String description_text = String.format(bundleDescription, CAPreferences.getString(CAPreference.CONSECUTIVE_DAYS));
            description.setText(description_text);
        } else {
            description.setText(bundleDescription);
        }
        // Justify the text if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setJustificationMode exists from API 26, so older versions keep the default
            // alignment.
            description.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }
        // bundleAmt is null unless a known SKU matched while subscriptions were supported, in
        // which case the unit line shows empty.
        unitCost.setText(bundleAmt);
        // Same theme hookup as the XML path, registered after binding so the callback can reach
        // buyButton.
        LiveViewManager.registerView(CAPreference.THEME, this, value -> {
            buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
        });
    }
}
