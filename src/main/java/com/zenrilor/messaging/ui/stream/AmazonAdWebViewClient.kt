/*
 * Sends http and https navigations from the ad WebView to an external view intent and lets the
 * WebView load every other URL itself.
 */
package com.zenrilor.messaging.ui.stream

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Opens http(s) links from the ad with an external view intent
 */
class AmazonAdWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        // A null url fails both checks, so it falls through to false.
        if (url?.startsWith("http://") == true || url?.startsWith("https://") == true) {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        }
        return false
    }

    override fun onLoadResource(view: WebView, url: String) {
    }

    override fun onPageFinished(view: WebView, url: String) {
    }

}
