package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (analytics is not rebuilt here): hands out trackers that log
 * their hits instead of sending them.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource names the tracker; its hits are logged under that id. */
    public Tracker newTracker(int configResId) {
        return new Tracker("tracker-" + configResId);
    }
}
