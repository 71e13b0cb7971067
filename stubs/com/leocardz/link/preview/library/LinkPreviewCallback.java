package com.leocardz.link.preview.library;

/**
 * Stand-in for the leocardz link preview library (not served here): told by TextCrawler before a
 * page is fetched and, on the main thread, with what was read from it.
 */
public interface LinkPreviewCallback {

    /**
     * Called on the thread that asked for the preview, before the fetch starts.
     */
    void onPre();

    /**
     * Called on the main thread. isNull is true when the address could not be fetched at all;
     * sourceContent is never null.
     */
    void onPos(SourceContent sourceContent, boolean isNull);
}
