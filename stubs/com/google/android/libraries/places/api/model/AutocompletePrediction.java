package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.List;

/**
 * Stand-in for the Places SDK's autocomplete prediction (not served here): one suggested place.
 * Each text comes with the ranges that matched the query; a style given to a getter is put on
 * those ranges.
 */
public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;
    private final int[][] fullMatches;
    private final String primaryText;
    private final int[][] primaryMatches;
    private final String secondaryText;
    private final int[][] secondaryMatches;
    private final List<Place.Type> placeTypes;

    /**
     * Each matches array holds {offset, length} pairs into its text.
     */
    public AutocompletePrediction(String placeId, String fullText, int[][] fullMatches,
                                  String primaryText, int[][] primaryMatches,
                                  String secondaryText, int[][] secondaryMatches,
                                  List<Place.Type> placeTypes) {
        this.placeId = placeId;
        this.fullText = fullText;
        this.fullMatches = fullMatches;
        this.primaryText = primaryText;
        this.primaryMatches = primaryMatches;
        this.secondaryText = secondaryText;
        this.secondaryMatches = secondaryMatches;
        this.placeTypes = placeTypes;
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Place.Type> getPlaceTypes() {
        return placeTypes;
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(fullText, fullMatches, matchStyle);
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, primaryMatches, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, secondaryMatches, matchStyle);
    }

    private static SpannableString styled(String text, int[][] matches, CharacterStyle style) {
        SpannableString result = new SpannableString(text == null ? "" : text);
        if (style == null || matches == null) {
            return result;
        }
        for (int[] match : matches) {
            int start = Math.max(0, match[0]);
            int end = Math.min(result.length(), match[0] + match[1]);
            if (start < end) {
                // Each range needs its own span object.
                result.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return fullText;
    }
}
