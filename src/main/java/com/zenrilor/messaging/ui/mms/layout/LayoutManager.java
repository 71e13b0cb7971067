package com.zenrilor.messaging.ui.mms.layout;

import android.content.Context;

/**
 * Sets up the layout of MMS slides: the sizes of the image and text regions for the screen's
 * orientation. The MMS library's SMIL layout elements read those sizes when a slideshow is built
 * and fail while the layout is not set up, so init runs once when the app starts.
 */
public class LayoutManager {

    /**
     * A second call only logs a warning and builds the layout again for the current
     * configuration.
     */
    public static void init(Context context) {
        com.android.mms.layout.LayoutManager.init(context.getApplicationContext());
    }
}
