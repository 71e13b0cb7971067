package com.zenrilor.messaging.ui.base;

import android.net.Uri;

import com.zenrilor.messaging.data.Content;

/**
 * Interface that gets notified when key events happen
 */

public interface ContentListener {
    void onContentAdded(Uri uri);

    void onContentProcessed(Content content, Uri uri);

    /**
     * No uri is passed, so listeners cannot tell which added item failed.
     */
    void onContentFailed();
}
