/*
 * Looks up SelectDemographicsFragment's nine demographic section layouts by id, assigns them to
 * its fields, and nulls them all again on unbind.
 */
package com.zenrilor.surveyui.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class SelectDemographicsFragment_ViewBinding implements Unbinder {
  private SelectDemographicsFragment target;

  public SelectDemographicsFragment_ViewBinding(SelectDemographicsFragment target, View source) {
    this.target = target;

    // findRequiredView returns a plain View with no type check, so these fields only need to
    // accept a View. A missing id still throws IllegalStateException naming the field.
    target.incomeLayout = Utils.findRequiredView(source, R.id.incomeLayout, "field 'incomeLayout'");
    target.parentalLayout = Utils.findRequiredView(source, R.id.parentalLayout, "field 'parentalLayout'");
    target.ethnicityLayout = Utils.findRequiredView(source, R.id.ethnicityLayout, "field 'ethnicityLayout'");
    target.politicalLayout = Utils.findRequiredView(source, R.id.politicalLayout, "field 'politicalLayout'");
    target.educationLayout = Utils.findRequiredView(source, R.id.educationLayout, "field 'educationLayout'");
    target.occupationLayout = Utils.findRequiredView(source, R.id.occupationLayout, "field 'occupationLayout'");
    target.geolocationLayout = Utils.findRequiredView(source, R.id.geolocationLayout, "field 'geolocationLayout'");
    target.maritalLayout = Utils.findRequiredView(source, R.id.maritalLayout, "field 'maritalLayout'");
    target.languageLayout = Utils.findRequiredView(source, R.id.languageLayout, "field 'languageLayout'");
  }

  @Override
  public void unbind() {
    SelectDemographicsFragment target = this.target;
    // A binding can be unbound only once; after that target is null and this throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.incomeLayout = null;
    target.parentalLayout = null;
    target.ethnicityLayout = null;
    target.politicalLayout = null;
    target.educationLayout = null;
    target.occupationLayout = null;
    target.geolocationLayout = null;
    target.maritalLayout = null;
    target.languageLayout = null;
  }
}
