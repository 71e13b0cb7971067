/*
 * Supplies place suggestions to an autocomplete text field by querying the Places SDK as the user
 * types. The filter's performFiltering runs on the Filter worker thread. It starts a request
 * through getAutocomplete and blocks on a latch until the success or failure callback hands back a
 * list, which is stored in filterData. publishResults then moves that list into mResultList on the
 * UI thread. getCount, getItem and getView read only mResultList, so the visible list changes only
 * when a non-empty result is published or when a failure clears the shared list.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();
    /**
     * One shared bold span, applied by the SDK to the parts of each prediction's text that match
     * the query.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private PlacesClient mPlacesClient;
    /**
     * The bounds and the type filter are fixed at construction and sent with every request; the
     * bounds bias results toward an area.
     */
    private RectangularBounds mBounds;
    private TypeFilter mPlaceFilter;

    /**
     * The predictions currently shown; this stays null until the first non-empty result is
     * published.
     */
    private ArrayList<AutocompletePrediction> mResultList;
    /**
     * The last list delivered by a request. It is written from the Task callback and read on the
     * filter thread after the latch is released.
     */
    private ArrayList<AutocompletePrediction> filterData = new ArrayList<>();

    public PlaceAutocompleteAdapter(Context context, PlacesClient mPlacesClient, RectangularBounds mBounds, TypeFilter mPlaceFilter) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.mPlacesClient = mPlacesClient;
        this.mBounds = mBounds;
        this.mPlaceFilter = mPlaceFilter;
    }

    @Override
    public int getCount() {
        // This is zero before any results arrive, so the list can be attached before the first
        // query.
        return mResultList != null ? mResultList.size() : 0;
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // Valid only for positions below getCount; while mResultList is still null, this throws.
        return mResultList.get(position);
    }

    /**
     * Returns the view for a specific item on the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates the two-line row and sets text1 from the item's toString; both
        // texts are then replaced below.
        View row = super.getView(position, convertView, parent);

        // Sets the primary and secondary text for a row.
        // Note that getPrimaryText() and getSecondaryText() return a CharSequence that may contain
        // styling based on the given CharacterStyle.

        final AutocompletePrediction item = getItem(position);
        TextView textView1 = row.findViewById(android.R.id.text1);
        TextView textView2 = row.findViewById(android.R.id.text2);

        if(item != null) {
            textView1.setText(item.getPrimaryText(STYLE_BOLD));
            textView1.setTypeface(FontManager.getFont(getContext()));
            textView1.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

            textView2.setText(item.getSecondaryText(STYLE_BOLD));
            textView2.setTypeface(FontManager.getFont(getContext()));
            textView2.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        }

        return row;
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // The request is asynchronous, so this worker thread waits until the callback has
                // stored the predictions for this query in filterData. A null constraint sends no
                // request and returns the last predictions.
                if (constraint != null) {
                    // One count, released by the single onCompleted call from either the success
                    // path or the failure path.
                    final CountDownLatch latch = new CountDownLatch(1);
                    // Query the autocomplete API for the entered constraint
                    getAutocomplete(constraint, new OnCompletionListener() {
                        @Override
                        public void onCompleted(List<AutocompletePrediction> list) {
                            filterData = new ArrayList<>(list);
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the filter then returns whatever filterData
                        // held before this query.
                        Thread.currentThread().interrupt();
                    }
                }
                // results.values is the same object as filterData, so after publishResults,
                // mResultList and filterData can share one list.
                results.values = filterData;
                results.count = filterData.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result leaves mResultList holding the previous predictions and only
                // invalidates the list.
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    if (resultValue instanceof AutocompletePrediction) {
                        // Passing null gives the full description without styling; this is the
                        // text the field receives when a suggestion is chosen.
                        return ((AutocompletePrediction) resultValue).getFullText(null);
                    } else {
                        return super.convertResultToString(resultValue);
                    }
                }
        };
    }

    /**
     * A new session token is made for each call, so each query is its own session.
     */
    private void getAutocomplete(CharSequence constraint, OnCompletionListener onCompletionListener) {
        // Create a new token for the autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // Use the builder to create a FindAutocompletePredictionsRequest.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(mBounds)
                .setTypeFilter(mPlaceFilter)
                .setSessionToken(token)
                .setQuery(constraint.toString())
                .build();

        // The predictions are handed on before they are logged. Only one of the two listeners
        // fires, and each calls onCompleted once, which the latch in performFiltering needs.
        mPlacesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
            onCompletionListener.onCompleted(response.getAutocompletePredictions());

            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                Log.i(TAG, prediction.getPlaceId());
                Log.i(TAG, prediction.getPrimaryText(null).toString());
            }
        }).addOnFailureListener((exception) -> {
            // Only an ApiException clears the stored predictions; any other failure hands back the
            // previous list unchanged. Because filterData may be the same list as mResultList,
            // clearing it also empties the visible suggestions, hence notifyDataSetChanged.
            if (exception instanceof ApiException) {
                ApiException apiException = (ApiException) exception;
                Log.e(TAG, "Place not found: " + apiException.getStatusCode());

                filterData.clear();
                notifyDataSetChanged();
            }
            onCompletionListener.onCompleted(filterData);
        });
    }

    /**
     * Callback from getAutocomplete to the filter, receiving either the new predictions or the
     * fallback list.
     */
    public interface OnCompletionListener {
        public void onCompleted(List<AutocompletePrediction> list);
    }
}
