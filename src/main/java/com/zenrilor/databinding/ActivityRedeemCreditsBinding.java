/*
 * Ties the redeem-credits layout to typed fields. inflate() creates the view tree from
 * R.layout.activity_redeem_credits, and bind() finds fifteen required children by id, throwing
 * NullPointerException that names the first one absent. The toolbar container is further bound
 * through ViewMainToolbarBinding, but that result is only checked, not kept, and the same holds
 * for several labels. Callers read the spinners, buttons, dividers, two labels and the root
 * through public final fields.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.view.CATextView;

public final class ActivityRedeemCreditsBinding {

    public final AppCompatSpinner amountSpinner;
    public final CATextView amountValueBilling;
    public final View div1;
    public final View div2;
    public final AppCompatSpinner operatorSpinner;
    public final CATextView redeemAdsFreeLabelTitle;
    public final AppCompatButton redeemButton;
    public final AppCompatButton redeemButtonAds;
    public final AppCompatButton redeemButtonAdsBilling;

    /**
     * Private, so instances come only from bind(). The rootView, amountValue and containerToolbar
     * parameters and four other label parameters are accepted but not stored. The root field takes
     * the last argument.
     */
    private ActivityRedeemCreditsBinding( ConstraintLayout rootView, AppCompatSpinner amountSpinner, CATextView amountValue, CATextView amountValueBilling, ViewMainToolbarBinding containerToolbar, View div1, View div2, AppCompatSpinner operatorSpinner, CATextView redeemAdsFreeLabelTitle, CATextView redeemAmountLabel, AppCompatButton redeemButton, AppCompatButton redeemButtonAds, AppCompatButton redeemButtonAdsBilling, CATextView redeemHelpText, CATextView redeemOperatorLabel, CATextView redeemOperatorLabelTitle, ConstraintLayout root ) {
        this.amountSpinner = amountSpinner;
        this.amountValueBilling = amountValueBilling;
        this.div1 = div1;
        this.div2 = div2;
        this.operatorSpinner = operatorSpinner;
        this.redeemAdsFreeLabelTitle = redeemAdsFreeLabelTitle;
        this.redeemButton = redeemButton;
        this.redeemButtonAds = redeemButtonAds;
        this.redeemButtonAdsBilling = redeemButtonAdsBilling;
        this.root = root;
    }
    /**
     * Declared after the constructor but still assigned there. bind passes the bound view itself,
     * so this is the layout's top-level ConstraintLayout.
     */
    public final ConstraintLayout root;

    /**
     * Shortcut with no parent: the inflated tree gets no parent-derived layout params and is not
     * attached anywhere.
     */
    public static ActivityRedeemCreditsBinding inflate( LayoutInflater inflater ) {
        return inflate( inflater, null, false );
    }

    public static ActivityRedeemCreditsBinding inflate( LayoutInflater inflater, ViewGroup parent, boolean attachToParent ) {
        // Inflating with the parent but with attachToRoot false lets the parent shape the root's
        // layout params without adding it yet. Attaching is done separately below.
        View root = inflater.inflate( R.layout.activity_redeem_credits, parent, false );
        // parent must be non-null when attachToParent is true, otherwise addView throws
        // NullPointerException. The view is added before bind(), so if bind() throws, the view
        // stays attached.
        if ( attachToParent ) {
            parent.addView( root );
        }
        // Returns bind()'s result, so a layout lacking any required view throws here rather than
        // returning a partial binding.
        return bind( root );
    }

    /**
     * Looks up each required view in a fixed order, nesting every lookup inside the previous null
     * check. id holds the id of the latest lookup, so the error at the end names the first view
     * not found.
     */
    public static ActivityRedeemCreditsBinding bind( View rootView ) {
        int id;

        id = R.id.amount_spinner;
        AppCompatSpinner amountSpinner = rootView.findViewById( R.id.amount_spinner );
        if ( amountSpinner != null ) {
            id = R.id.amount_value;
            CATextView amountValue = rootView.findViewById( R.id.amount_value );
            if ( amountValue != null ) {
                id = R.id.amount_value_billing;
                CATextView amountValueBilling = rootView.findViewById( R.id.amount_value_billing );
                if ( amountValueBilling != null ) {
                    id = R.id.container_toolbar;
                    View containerToolbar = rootView.findViewById( R.id.container_toolbar );
                    if ( containerToolbar != null ) {
                        // Bound before div1 is even looked up, so any exception from
                        // ViewMainToolbarBinding.bind surfaces ahead of the later missing-view
                        // checks. On success the binding goes to the constructor, which drops it.
                        ViewMainToolbarBinding binding = ViewMainToolbarBinding.bind( containerToolbar );
                        id = R.id.div1;
                        View div1 = rootView.findViewById( R.id.div1 );
                        if ( div1 != null ) {
                            id = R.id.div2;
                            View div2 = rootView.findViewById( R.id.div2 );
                            if ( div2 != null ) {
                                id = R.id.operator_spinner;
                                AppCompatSpinner operatorSpinner = rootView.findViewById( R.id.operator_spinner );
                                if ( operatorSpinner != null ) {
                                    id = R.id.redeem_ads_free_label_title;
                                    CATextView redeemAdsFreeLabelTitle = rootView.findViewById( R.id.redeem_ads_free_label_title );
                                    if ( redeemAdsFreeLabelTitle != null ) {
                                        id = R.id.redeem_amount_label;
                                        CATextView redeemAmountLabel = rootView.findViewById( R.id.redeem_amount_label );
                                        if ( redeemAmountLabel != null ) {
                                            id = R.id.redeem_button;
                                            AppCompatButton redeemButton = rootView.findViewById( R.id.redeem_button );
                                            if ( redeemButton != null ) {
                                                id = R.id.redeem_button_ads;
                                                AppCompatButton redeemButtonAds = rootView.findViewById( R.id.redeem_button_ads );
                                                if ( redeemButtonAds != null ) {
                                                    id = R.id.redeem_button_ads_billing;
                                                    AppCompatButton redeemButtonAdsBilling = rootView.findViewById( R.id.redeem_button_ads_billing );
                                                    if ( redeemButtonAdsBilling != null ) {
                                                        id = R.id.redeem_help_text;
                                                        CATextView redeemHelpText = rootView.findViewById( R.id.redeem_help_text );
                                                        if ( redeemHelpText != null ) {
                                                            id = R.id.redeem_operator_label;
                                                            CATextView redeemOperatorLabel = rootView.findViewById( R.id.redeem_operator_label );
                                                            if ( redeemOperatorLabel != null ) {
                                                                id = R.id.redeem_operator_label_title;
                                                                CATextView redeemOperatorLabelTitle = rootView.findViewById( R.id.redeem_operator_label_title );
                                                                if ( redeemOperatorLabelTitle != null ) {
                                                                    // The cast to ConstraintLayout happens only here,
                                                                    // after all fifteen lookups succeed, so a root of
                                                                    // another type fails late with ClassCastException.
                                                                    // The same object fills both the rootView and root
                                                                    // parameters.
                                                                    return new ActivityRedeemCreditsBinding( (ConstraintLayout) rootView, amountSpinner, amountValue, amountValueBilling, binding, div1, div2, operatorSpinner, redeemAdsFreeLabelTitle, redeemAmountLabel, redeemButton, redeemButtonAds, redeemButtonAdsBilling, redeemHelpText, redeemOperatorLabel, redeemOperatorLabelTitle, (ConstraintLayout) rootView );
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if redeem_button is absent, id was last set to R.id.redeem_button, and the
        // message ends with that view's resource name.
        throw new NullPointerException( "Missing required view with ID: ".concat( rootView.getResources().getResourceName( id ) ) );
    }

}
