package com.google.android.libraries.places.api.model;

/**
 * Stand-in for the Places SDK's type filter (not served here): restricts autocomplete results to
 * one kind of place, named as the web service's types parameter takes it.
 */
public enum TypeFilter {
    ADDRESS("address"),
    CITIES("(cities)"),
    ESTABLISHMENT("establishment"),
    GEOCODE("geocode"),
    REGIONS("(regions)");

    private final String types;

    TypeFilter(String types) {
        this.types = types;
    }

    /** The value of the web service's types parameter. */
    public String getTypes() {
        return types;
    }
}
