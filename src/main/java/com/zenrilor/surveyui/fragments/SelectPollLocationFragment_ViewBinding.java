/*
 * Connects SelectPollLocationFragment to its layout through ButterKnife's Unbinder. The
 * constructor looks up each listed view in the given root by resource ID and stores it in the
 * fragment's matching field. unbind later nulls those same fields. The bound views cover the
 * location radio group and its buttons, the place search box, the radius title, value label,
 * slider and its min and max labels, and the overlay views. The binder holds the fragment only
 * between these two calls, and a second unbind is rejected.
 */
package com.zenrilor.surveyui.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAAutoCompleteTextView;

import io.apptik.widget.MultiSlider;

public class SelectPollLocationFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind sets this to null, which is what marks the bindings as cleared.
   */
  private SelectPollLocationFragment target;

  /**
   * source is the root view searched; ButterKnife's required lookups fail with an exception when
   * an ID is not found, using the quoted field description in the message.
   */
  public SelectPollLocationFragment_ViewBinding(SelectPollLocationFragment target, View source) {
    this.target = target;

    target.specificLocationLabelContainer = Utils.findRequiredViewAsType(source, R.id.specific_location_label_container, "field 'specificLocationLabelContainer'", LinearLayout.class);
    target.allLocationsLabelContainer = Utils.findRequiredViewAsType(source, R.id.all_locations_label_container, "field 'allLocationsLabelContainer'", LinearLayout.class);
    target.myLocationLabelContainer = Utils.findRequiredViewAsType(source, R.id.my_location_label_container, "field 'myLocationLabelContainer'", LinearLayout.class);
    target.pollLocationRadioGroup = Utils.findRequiredViewAsType(source, R.id.pollLocationRadioGroup, "field 'pollLocationRadioGroup'", RadioGroup.class);
    target.pollLocationAll = Utils.findRequiredViewAsType(source, R.id.pollLocationAll, "field 'pollLocationAll'", AppCompatRadioButton.class);
    target.pollLocationSearch = Utils.findRequiredViewAsType(source, R.id.pollLocationSearch, "field 'pollLocationSearch'", AppCompatRadioButton.class);
    target.pollMyLocation = Utils.findRequiredViewAsType(source, R.id.pollMyLocation, "field 'pollMyLocation'", AppCompatRadioButton.class);
    target.placeAutoCompleteSearchTV = Utils.findRequiredViewAsType(source, R.id.places_autocomplete_search, "field 'placeAutoCompleteSearchTV'", MAAutoCompleteTextView.class);
    target.titlePollRadius = Utils.findRequiredViewAsType(source, R.id.title_poll_radius, "field 'titlePollRadius'", CATextView.class);
    target.tvValueRadius = Utils.findRequiredViewAsType(source, R.id.tv_value_radius, "field 'tvValueRadius'", CATextView.class);
    target.sliderRadius = Utils.findRequiredViewAsType(source, R.id.slider_radius, "field 'sliderRadius'", MultiSlider.class);
    target.leftMinRadiusValue = Utils.findRequiredViewAsType(source, R.id.left_min_possible_radius_value, "field 'leftMinRadiusValue'", CATextView.class);
    target.rightMaxRadiusValue = Utils.findRequiredViewAsType(source, R.id.right_max_possible_radius_value, "field 'rightMaxRadiusValue'", CATextView.class);
    // Looked up without a type check, as a plain View, unlike the other fields.
    target.comingSoonView = Utils.findRequiredView(source, R.id.overlay, "field 'comingSoonView'");
    target.comingSoonText = Utils.findRequiredViewAsType(source, R.id.coming_soon_text, "field 'comingSoonText'", CATextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectPollLocationFragment target = this.target;
    // A second call finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropped before the fields are nulled, so the binder no longer holds the fragment.
    this.target = null;

    // Nulls each field assigned in the constructor, so the fragment stops referring to the views
    // of its old layout.
    target.specificLocationLabelContainer = null;
    target.allLocationsLabelContainer = null;
    target.myLocationLabelContainer = null;
    target.pollLocationRadioGroup = null;
    target.pollLocationAll = null;
    target.pollLocationSearch = null;
    target.pollMyLocation = null;
    target.placeAutoCompleteSearchTV = null;
    target.titlePollRadius = null;
    target.tvValueRadius = null;
    target.sliderRadius = null;
    target.leftMinRadiusValue = null;
    target.rightMaxRadiusValue = null;
    target.comingSoonView = null;
    target.comingSoonText = null;
  }
}
