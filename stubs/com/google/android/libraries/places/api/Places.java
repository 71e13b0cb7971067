package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Stand-in for the Places SDK (not served in the versions the app needs; a Google service that is
 * not rebuilt here): initialising keeps the API key, and the clients it hands out ask Google's
 * Places web service with that key (or the server that the system property places.url names).
 */
public final class Places {

    private static volatile String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    /** A client for the key given to {@link #initialize}; like the SDK, fails before that. */
    public static PlacesClient createClient(Context context) {
        String key = apiKey;
        if (key == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesWebClient(context.getApplicationContext(), key);
    }
}
