package com.google.android.libraries.places.api.model;

/**
 * Stand-in for the Places SDK's photo metadata (not served here): the web service's reference to
 * one photo of a place and the credit that must be shown with it.
 */
public final class PhotoMetadata {

    private final String photoReference;
    private final String attributions;

    public PhotoMetadata(String photoReference, String attributions) {
        this.photoReference = photoReference;
        this.attributions = attributions;
    }

    /** The reference the web service's photo request takes. */
    public String getPhotoReference() {
        return photoReference;
    }

    public String getAttributions() {
        return attributions;
    }
}
