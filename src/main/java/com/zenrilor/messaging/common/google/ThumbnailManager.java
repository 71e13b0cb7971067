package com.zenrilor.messaging.common.google;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Thumbnails of MMS images and videos. The message list loads them with Glide, so the decoded
 * thumbnails sit in Glide's memory cache and bitmap pool; this manager sets Glide up ahead of the
 * first thumbnail and empties that memory when it runs low.
 */
public class ThumbnailManager {

    private final Context mContext;

    /**
     * Builds Glide for the application context, which creates its caches and decoders. It may run
     * off the main thread: MainActivity creates this manager on the app executor.
     */
    public ThumbnailManager(Context context) {
        mContext = context.getApplicationContext();
        Glide.get(mContext);
    }

    /**
     * Must run on the main thread, as Application.onLowMemory does. Thumbnails are decoded again
     * from their parts when next shown.
     */
    public void onLowMemory() {
        Glide.get(mContext).clearMemory();
    }
}
