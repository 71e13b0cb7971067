/*
 * Downloads a news feed from work.url into a private, timestamped XML file, parses it into rich
 * cards and reports one card to work.callback.onDone. The first card marked successful becomes
 * work.richCard and gets a link preview of its footerUrlAction before it is reported. Otherwise
 * the existing work.richCard is marked unsuccessful and reported as it is. The temp file is
 * deleted after parsing or after a download failure, and an IOException from opening the file
 * reports failure in the same way.
 */
package com.zenrilor.messaging.ui.stream

import android.content.Context
import android.util.Log
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.interfaces.StreamResponseListener
import com.zenrilor.messaging.ui.articles.Downloader
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

internal class NewsDownloadRunnable(private val work: StreamListLoader.GetRequestWork) : Runnable {

        override fun run() {
            try {
                // Second-resolution timestamp; for example 14:05:09 yields a name ending in
                // _140509_.xml, so two downloads in the same second share one file name.
                val dateFormat: DateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
                val date = Date()
                val fileName = "textmei_news_" + dateFormat.format(date) + "_" + ".xml"
                // MODE_PRIVATE replaces an existing file of that name; if the file cannot be
                // opened, the IOException goes to the catch at the end.
                val fos = work.mContext.openFileOutput(fileName, Context.MODE_PRIVATE)
                // Results arrive through this listener; fileName is captured so both paths can
                // delete the temp file.
                Downloader.DownloadFromUrl(work.url, fos, object : GeneralResponseListener {
                    override fun onSuccess(result: String?) {
                        var isDeleted = false
                        val cardsArrayList =
                            StreamNewsXmlParser.getNewsModelFromFile(work.mContext, fileName)
                        if (!cardsArrayList.isEmpty()) {
                            // Stops at the first successful card. Each unsuccessful card before it
                            // marks the current work.richCard unsuccessful, so work.richCard must
                            // already be non-null or !! throws. Example: cards [failed, ok] mark
                            // the old card false, then replace it with the second card.
                            for (card in cardsArrayList) {
                                if (card.isSuccess) {
                                    work.richCard = card
                                    break
                                } else {
                                    work.richCard!!.isSuccess = false
                                }
                            }
                            // When no card succeeded, the existing richCard, now marked
                            // unsuccessful, is reported without a preview.
                            if (work.richCard != null && work.richCard!!.isSuccess) {
                                crawlImage(work.richCard!!, work.callback)
                            } else {
                                work.callback.onDone(work.richCard)
                            }
                        } else {
                            // An empty parse result marks the pre-set richCard unsuccessful and
                            // reports it.
                            work.richCard!!.isSuccess = false
                            work.callback.onDone(work.richCard)
                        }
                        // A SecurityException is ignored and leaves isDeleted false, which selects
                        // the second log message.
                        try {
                            isDeleted = work.mContext.deleteFile(fileName)
                        } catch (e: SecurityException) {
                        }
                        if (isDeleted) {
                            Log.d(StreamListLoader.TAG, "Temp file deleted.")
                        } else {
                            Log.d(StreamListLoader.TAG, "Temp file scheduled for deletion.")
                        }
                    }

                    override fun onFailure(error: String?) {
                        var isDeleted = false
                        // A download failure reports the existing richCard as unsuccessful and
                        // still removes the temp file.
                        work.richCard!!.isSuccess = false
                        work.callback.onDone(work.richCard)
                        try {
                            isDeleted = work.mContext.deleteFile(fileName)
                        } catch (e: SecurityException) {
                        }
                        if (isDeleted) {
                            Log.d(StreamListLoader.TAG, "Temp file deleted.")
                        } else {
                            Log.d(StreamListLoader.TAG, "Temp file scheduled for deletion.")
                        }
                    }

                    // Fetches a link preview of the card's footerUrlAction and reports the card
                    // exactly once on each branch of onPos.
                    private fun crawlImage(card: RichCard, listener: StreamResponseListener?) {
                        val crawler = TextCrawler()
                        crawler.makePreview(object : LinkPreviewCallback {
                            override fun onPre() {}
                            override fun onPos(sourceContent: SourceContent, isNull: Boolean) {
                                // A missing or failed preview reports the card unchanged; its
                                // isSuccess is already true, because only successful cards get
                                // here.
                                if (isNull || sourceContent.finalUrl == "" || !sourceContent.isSuccess) {
                                    listener!!.onDone(card)
                                    return
                                }
                                card.isSuccess = true
                                if (sourceContent.images.size > 0) {
                                    // Example: images present with empty description and title
                                    // sets only the thumbnail; with a description, the thumbnail
                                    // is set and the content is replaced below.
                                    if ((sourceContent.description.length == 0 && sourceContent.title.length == 0)) {
                                        card.linkThumbnail = sourceContent.images[0]
                                        listener!!.onDone(card)
                                        return
                                    } else {
                                        card.linkThumbnail = sourceContent.images[0]
                                    }
                                }
                                // Without images, a non-empty description still replaces the
                                // content.
                                if (sourceContent.description.length > 0) {
                                    card.content = sourceContent.description
                                }
                                listener!!.onDone(card)
                            }
                        }, card.footerUrlAction, 1)
                    }
                })
            } catch (e: IOException) {
                e.printStackTrace()
                // Reached when the file cannot be opened, in which case Downloader is never
                // called.
                work.richCard!!.isSuccess = false
                work.callback.onDone(work.richCard)
            }
        }
    }
