/*
 * Fetches a page with Jsoup and copies the first element with a non-empty data-asin attribute into
 * the shared AmazonProduct. On a match, the handler posts the success callback and loads that
 * ASIN's ad script into the WebView. No match or an IOException reports failure through the
 * listener.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Handler
import android.webkit.WebView

import com.zenrilor.messages.improved.StreamService
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.model.AmazonProduct

import java.io.IOException

import org.jsoup.Jsoup

internal class AmazonAdLoader(private val url: String, private val product: AmazonProduct, private val handler: Handler, private val listener: GeneralResponseListener, private val webView: WebView) : Runnable {
    override fun run() {

        try {
            val connection = Jsoup.connect(url)

            connection.userAgent("Mozilla/49.0")
            val page = connection.get()
            val allAds = page.select("div[data-asin]")
            for (ad in allAds) {
                val asin = ad.attr("data-asin")
                // Elements without the attribute or with an empty one are skipped, and the break
                // makes the first match win.
                if (asin != null && asin.isNotEmpty()) {
                    product.asin = ad.attr("data-asin")
                    // get the product title
                    product.title = ad.select("span.a-text-normal").text()
                    product.price = ad.select(".a-offscreen").text()
                    product.image = ad.select("img[src$=.jpg]").attr("src")
                    break
                }
            }
            // This checks the product itself, so an asin already set on the passed product before
            // run also counts as success.
            if (product.asin?.isNotEmpty() == true) {
                handler.post {
                    listener.onSuccess("")
                    webView.loadData(StreamService.getAmazonAdsScript(this.product.asin), null, null)
                }
            } else listener.onFailure("")
        } catch (ignore: IOException) {
            listener.onFailure("")
        }
    }
}
