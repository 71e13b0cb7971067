package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PhotoMetadata;

/**
 * Stand-in for the Places SDK's photo request (not served here): which photo, and the box the
 * service scales it down to fit (0 = no limit on that side).
 */
public final class FetchPhotoRequest {

    private final PhotoMetadata photoMetadata;
    private final int maxWidth;
    private final int maxHeight;

    private FetchPhotoRequest(PhotoMetadata photoMetadata, int maxWidth, int maxHeight) {
        this.photoMetadata = photoMetadata;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public static Builder builder(PhotoMetadata photoMetadata) {
        return new Builder(photoMetadata);
    }

    public PhotoMetadata getPhotoMetadata() {
        return photoMetadata;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /** Builds a photo request. */
    public static final class Builder {
        private final PhotoMetadata photoMetadata;
        private int maxWidth;
        private int maxHeight;

        private Builder(PhotoMetadata photoMetadata) {
            this.photoMetadata = photoMetadata;
        }

        public Builder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public FetchPhotoRequest build() {
            return new FetchPhotoRequest(photoMetadata, maxWidth, maxHeight);
        }
    }
}
