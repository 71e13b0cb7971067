/*
 * Shrinks a video attachment on the app executor in one of two ways. The software path runs
 * VideoKit commands with a bitrate cap derived from the byte budget and the duration. If the
 * result is still too large, it re-encodes at 320 pixels wide. The hardware path hands the file to
 * MediaTranscoder with a 720p format strategy and reports progress to the progress bar of the last
 * attachment item. On success, both replace the Content's cached file and size and then call
 * onContentProcessed; failures call onContentFailed.
 */
package com.zenrilor.messaging.utils

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.data.Content
import com.zenrilor.messaging.ui.adapter.PartAdapter
import com.zenrilor.messaging.ui.base.ContentListener
import com.zenrilor.whatsapp.AndroidStandardFormatStrategy
import com.zenrilor.yprestofix.MediaTranscoder
import java.io.File
import java.io.IOException
import kotlin.math.min
import processing.ffmpeg.videokit.LogLevel
import processing.ffmpeg.videokit.VideoKit

fun compressVideoSWE(context: Context, content: Content, contentUri: Uri, contentListener: ContentListener, maxByteSize: Long) {


    MessagingApp.getApplication().mExecutor.execute {
        try {

            // The lookup throws if the context is not an Activity or the last list item is not an
            // AttachmentHolder; the catch below turns that into onContentFailed.
            val loadingProgressBar = getLoadingProgressBar(context)

            // This path gets no progress callbacks, so the bar only spins.
            loadingProgressBar.isIndeterminate = true


            val videoKit = VideoKit()
            val imgFile = content.forcedCachedFile.absolutePath
            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(imgFile)
            // The duration is in milliseconds; if the key is missing, the result is null and the
            // divisor falls back to 1.
            val durationStr: Long? = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
            mmr.release()

            // Integer division converted to bits per second, e.g. 10,000,000 bytes over 20,000 ms
            // gives 4,000,000. A zero duration throws ArithmeticException.
            val bitesPerSec = maxByteSize * 8 * 1000 / (durationStr ?: 1L)
            // The first pass writes next to the input, with ".mp4" added to its full path, and
            // overwrites any earlier output.
            var outFile = File(imgFile + ".mp4")

            var cmdb = videoKit.createCommand()
            cmdb.inputPath(imgFile)
            cmdb.overwriteOutput()
            cmdb.outputPath(imgFile + ".mp4")
            cmdb.limitVideoBitrate(bitesPerSec.toString())
            var result = cmdb.build().execute()
            if (result.isSuccessful) {
                outFile= File(imgFile + ".mp4")
                Log.d("Video","finished pass")
                Log.d("VideoSize", (outFile.length().toString() + " = " + maxByteSize))

                // A second pass runs only when the first output still exceeds the budget. It reads
                // the first output, and scale=320:-1 sets the width to 320 with the height
                // following the aspect ratio.
                if(outFile.length() > maxByteSize)
                {
                    Log.d("Video","insufficient pass")

                    videoKit.logLevel = LogLevel.FULL
                    cmdb = videoKit.createCommand()
                    cmdb.inputPath(imgFile + ".mp4")
                    cmdb.overwriteOutput()
                    cmdb.customCommand("-vf scale=320:-1")
                    cmdb.experimentalFlag()
                    cmdb.outputPath(imgFile + "1.mp4")
                    result = cmdb.build().execute()
                    if(result.isSuccessful)
                    {
                        // The first-pass file is deleted only after the rescale succeeds. If the
                        // rescale fails, outFile stays the oversized first-pass output and is
                        // still delivered below.
                        outFile.delete()
                        outFile = File(imgFile + "1.mp4")
                        Log.d("VideoSize", (outFile.length().toString() + " = " + maxByteSize))

                    }else {
                        Log.e("VIDEOERROR", "${result.toString()} ")
                    }
                }else
                    Log.d("Video","was sufficient pass")


                // The old cached file is cleared before the new one is assigned, and contentSize
                // is read from the new file's length.
                content.clearCachedFile()
                content.cachedFile = outFile
                content.contentSize = content.cachedFile.length()
                contentListener.onContentProcessed(
                    content,
                    contentUri
                )
            }
            else {
                // Reached only when the first pass fails; a failed second pass does not come here.
                contentListener.onContentFailed()
                Log.e("VIDEOERROR", "${result.code} ")
            }
        } catch (e: Exception) {
            contentListener.onContentFailed()
        }
    }
}


fun compressVideoHWE(
    context: Context,
    content: Content,
    contentUri: Uri,
    contentListener: ContentListener,
    maxByteSize: Long
) {

    // The input path and output file are fixed on the calling thread before the work is queued,
    // and the listener callbacks use the same outFile.
    val imgFile = content.forcedCachedFile.absolutePath

    var outFile = File(imgFile + ".mp4")


    MessagingApp.getApplication().mExecutor.execute {

        var loadingProgressBar = getLoadingProgressBar(context)
        var retriever = MediaMetadataRetriever()
        retriever.setDataSource(imgFile)
        retriever.release()

        val listener = object : MediaTranscoder.Listener {
            override fun onTranscodeProgress(progress: Double) {
                // Progress is a fraction scaled to a percent, and only even, non-zero values move
                // the bar. For example, 0.38 becomes 38 and shows 40, 0.37 is skipped, and 1.0
                // gives min(100, 102) = 100.
                val progressInt = (progress * 10 * 10).toInt()
                if (progressInt != 0 && progressInt % 2 == 0) {
                    loadingProgressBar.progress = min(100, progressInt + 2)
                }
            }

            // Completion swaps the file exactly as the software path does, then logs the final
            // size in short human-readable form.
            override fun onTranscodeCompleted() {
                content.clearCachedFile()
                content.cachedFile = outFile
                content.contentSize = content.cachedFile.length()
                contentListener.onContentProcessed(
                    content,
                    contentUri
                )
                Log.i(ContentUtils.TAG, "transcode completed")
                Log.i(
                    ContentUtils.TAG,
                    "transcoded file size: " + Formatter.formatShortFileSize(
                        context,
                        content.cachedFile.length()
                    )
                )
            }

            override fun onTranscodeCanceled() {
                contentListener.onContentFailed()
            }

            override fun onTranscodeFailed(exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
                contentListener.onContentFailed()
            }
        }
        try {
            val format =
                AndroidStandardFormatStrategy(AndroidStandardFormatStrategy.Encoding.HD_720P)

            // This path reports progress, so the bar switches from spinning to a percentage.
            loadingProgressBar.isIndeterminate = false

            MediaTranscoder.getInstance().transcodeVideo(
                imgFile,
                outFile.getAbsolutePath(),
                format,
                listener
            )

        } catch (e: IOException) {
            contentListener.onContentFailed()
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: RuntimeException) {
            contentListener.onContentFailed()
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: InterruptedException) {
            contentListener.onContentFailed()
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: Exception) {
            // Exceptions of other types are only recorded, and contentListener is not called for
            // them.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}


/**
 * Requires an Activity whose imageLayout RecyclerView has at least one child. It takes the last
 * child's holder and casts it to PartAdapter.AttachmentHolder, so any other holder type throws
 * ClassCastException.
 */
fun getLoadingProgressBar(pContext: Context): ProgressBar {
    val imageRecycler = (pContext as Activity).findViewById<RecyclerView>(R.id.imageLayout)
    val recyclerItem = imageRecycler.getChildViewHolder(imageRecycler.getChildAt(imageRecycler.childCount - 1))
    return (recyclerItem as PartAdapter.AttachmentHolder).loading
}
