package com.google.android.libraries.places.api.net;

import android.graphics.Bitmap;

/**
 * Stand-in for the Places SDK's photo response (not served here): the decoded photo.
 */
public final class FetchPhotoResponse {

    private final Bitmap bitmap;

    private FetchPhotoResponse(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FetchPhotoResponse newInstance(Bitmap bitmap) {
        return new FetchPhotoResponse(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
