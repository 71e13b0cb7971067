/*
 * Gives typed access to the five child views of an item layout. inflate creates the tree from
 * R.layout.second_number_item, adds it to the parent only on request, and binds it. bind looks up
 * five ids in order, throws at the first one missing, and then stores all five, along with the
 * root cast to ConstraintLayout.
 */
package com.zenrilor.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

public final class SecondNumberItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView deleteNumber;

  @NonNull
  public final CATextView secondNumber;

  @NonNull
  public final CATextView secondNumberIsoCountry;

  @NonNull
  public final CATextView secondNumberLocality;

  @NonNull
  public final CATextView secondNumberRegion;

  /**
   * Unlike the larger bindings, every view found by bind has a field here.
   */
  private SecondNumberItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView deleteNumber, @NonNull CATextView secondNumber,
      @NonNull CATextView secondNumberIsoCountry, @NonNull CATextView secondNumberLocality,
      @NonNull CATextView secondNumberRegion) {
    this.rootView = rootView;
    this.deleteNumber = deleteNumber;
    this.secondNumber = secondNumber;
    this.secondNumberIsoCountry = secondNumberIsoCountry;
    this.secondNumberLocality = secondNumberLocality;
    this.secondNumberRegion = secondNumberRegion;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SecondNumberItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Passing false lets parent supply layout params while inflate still returns the item's own
    // root, which bind casts.
    View root = inflater.inflate(R.layout.second_number_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @SuppressLint("ResourceType")
  @NonNull
  public static SecondNumberItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    // If second_number_region is absent, the four earlier lookups succeed and id is left holding
    // R.id.second_number_region, which the error then reports.
    missingId: {
      id = R.id.delete_number;
      AppCompatImageView deleteNumber = rootView.findViewById(id);
      if (deleteNumber == null) {
        break missingId;
      }

      id = R.id.second_number;
      CATextView secondNumber = rootView.findViewById(id);
      if (secondNumber == null) {
        break missingId;
      }

      id = R.id.second_number_iso_country;
      CATextView secondNumberIsoCountry = rootView.findViewById(id);
      if (secondNumberIsoCountry == null) {
        break missingId;
      }

      id = R.id.second_number_locality;
      CATextView secondNumberLocality = rootView.findViewById(id);
      if (secondNumberLocality == null) {
        break missingId;
      }

      id = R.id.second_number_region;
      CATextView secondNumberRegion = rootView.findViewById(id);
      if (secondNumberRegion == null) {
        break missingId;
      }

      // The cast happens after all five lookups succeed, so a root that is not a ConstraintLayout
      // fails here with ClassCastException.
      return new SecondNumberItemBinding((ConstraintLayout) rootView, deleteNumber, secondNumber,
          secondNumberIsoCountry, secondNumberLocality, secondNumberRegion);
    }
    // The kept id becomes a readable name such as package:id/delete_number for the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
