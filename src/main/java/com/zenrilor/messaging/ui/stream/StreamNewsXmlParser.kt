/*
 * Reads a saved RSS-style news file from app storage and turns each item element into a RichCard
 * of type google_news. The pull parser walks events in order. A start item tag creates a fresh
 * card, text events keep the latest text, and each closing child tag copies that text into a card
 * field. A closing item tag marks the card successful only when it has a non-empty title, then
 * appends it. Any exception is logged to Crashlytics, and the cards parsed so far are returned.
 */
package com.zenrilor.messaging.ui.stream

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.crushh.models.RichCard
import org.apache.commons.io.ByteOrderMark
import org.apache.commons.io.input.BOMInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object StreamNewsXmlParser {
    @JvmStatic
    fun getNewsModelFromFile(context: Context, fileName: String?): List<RichCard> {
        var cards = ArrayList<RichCard>()
        var card = RichCard()
        var inputStream: FileInputStream? = null

        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()

            inputStream = context.openFileInput(fileName)

            // BOMInputStream drops a leading UTF-8 byte order mark so the parser never sees it
            // before the XML content.
            parser.setInput(BufferedReader(InputStreamReader(BOMInputStream(inputStream, false, ByteOrderMark.UTF_8))))

            var event = parser.eventType
            // Holds the most recent TEXT event; end-tag handlers read it, so each field takes the
            // last text seen before its closing tag.
            var text = ""

            while (event != XmlPullParser.END_DOCUMENT) {
                // name is null for TEXT events, but it is only compared inside the tag branches.
                val name = parser.name

                when (event) {
                    XmlPullParser.START_TAG -> if (name.equals("item", ignoreCase = true)) {
                        card = RichCard()
                        card.richCardType = "google_news"
                    }
                    XmlPullParser.END_TAG -> if (name.equals("item", ignoreCase = true)) {
                        card.isSuccess = card.title != null && card.title!!.isNotEmpty()
                        cards.add(card)
                    } else if (name.equals("title", ignoreCase = true)) {
                        if (text.isNotEmpty()) card.title = text
                    } else if (name.equals("link", ignoreCase = true)) {
                        // Fixed tracking query parameters are appended to the link text.
                        if (text.isNotEmpty()) card.footerUrlAction =
                            "$text?utm_source=sampleapp&utm_medium=stream_news&utm_campaign=contact_info_at_sample.example_to_keep_promoting"
                    } else if (name.equals("pubDate", ignoreCase = true)) {
                        if (text.isNotEmpty()) {
                            // Parses the pubDate with English day and month names and re-renders
                            // it as day, short month, year and 12-hour time. A date that fails to
                            // parse leaves richCardExtraData unset and is only logged.
                            val parserDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
                            try {
                                val date = parserDateFormat.parse(text)
                                card.richCardExtraData = SimpleDateFormat("dd MMM yyyy h:mm a").format(date)
                            } catch (e: ParseException) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    } else if (name.equals("source", ignoreCase = true)) {
                        if (text.isNotEmpty()) card.footer = text
                    } else if (name.equals("guid", ignoreCase = true)) {
                        if (text.isNotEmpty()) card.richCardExtraData2 = text
                    } else if (name.equals("description", ignoreCase = true)) {
                        // Descriptions containing the marker text are skipped, leaving content
                        // unset.
                        if (text.isNotEmpty() && text.contains("Google News").not())
                            card.content = text
                    }
                    XmlPullParser.TEXT -> text = parser.text
                }
                event = parser.next()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            inputStream?.let { closeSilent(it) }
        }

        return cards
    }
}
