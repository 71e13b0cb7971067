package com.google.android.libraries.places.api.model;

/**
 * Stand-in for the Places SDK's place likelihood (not served here): one place near the device,
 * the nearest first in a response.
 */
public final class PlaceLikelihood {

    private final Place place;

    public PlaceLikelihood(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
