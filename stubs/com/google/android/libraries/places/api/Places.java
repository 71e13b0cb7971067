package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Stand-in for the Places SDK (not served in the versions the app needs; a Google service that is
 * not rebuilt here): initialising keeps the API key.
 */
public final class Places {

    private static volatile String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }
}
