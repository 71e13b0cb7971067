package com.zenrilor.messaging.ui.stream

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.models.Answers
import com.zenrilor.messaging.crushh.models.RichCardsActions
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAEmojiEditText
import com.zenrilor.messaging.ui.view.PollView
import com.zenrilor.messaging.utils.Console

import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.ContentType

import java.io.File
import java.io.FileNotFoundException
import java.util.Collections

/**
 * Binds poll answers and native ads into stream rows; the adapter is used only to read the row's
 * view type.
 */
class StreamItemBinder(private val adapter: StreamListAdapter) {

    /**
     * Shows a dialog for a free-text poll answer. On submit it stores the answer, attaches all of
     * the poll's answers as a JSON file, and posts them.
     */
    private fun takeCustomResponse(requestParams: RequestParams,
                                   poll: RichCardsActions?,
                                   answer: Answers,
                                   holder: StreamViewHolder) {
        val caDialog = CADialog()
        caDialog.context = holder.itemView.context as CACompatActivity
        caDialog.title = holder.itemView.context.getString(R.string.your_answer)
        val view = LayoutInflater.from(holder.itemView.context).inflate(R.layout.view_edittext, null)
        val editText: MAEmojiEditText = view.findViewById(R.id.edit_text)
        caDialog.customView = view
        caDialog.isCancelable = false
        caDialog.setNegativeButton(R.string.cancel,
                TakeCustomResponseCancelListener(holder, editText))
        caDialog.setPositiveButton(R.string.lbl_submit, View.OnClickListener {
            // Strip leading and trailing spaces and control characters
            val string = editText.text.toString().trim { it <= ' ' }
            // Input made only of spaces trims to an empty string and is rejected here.
            if (TextUtils.isEmpty(string)) {
                CrushhUtils.showError(holder.itemView.context, it,
                        holder.itemView.context.getString(R.string.eneter_valid_response))
                // Returning here skips the dismiss() below, so the dialog stays open for another
                // try.
                return@OnClickListener
            }
            KeyboardUtils.hide(holder.itemView.context, editText)
            answer.status = "answered"
            answer.answer_text = string
            // poll must be non-null when submit is tapped, since !! throws otherwise. The answer
            // is stored before the read below, so the file includes it.
            PollsDBHelper.getInstance(holder.itemView.context).add(poll!!.pollId, answer)

            val fileName: String = PollView.constructFileName()
            val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(poll.pollId)
            // Answers are put in their natural order before being written to the file.
            Collections.sort(answers)
            val jsonFile: File = PollView.saveToLocalMemory(holder.itemView.context, answers!!, fileName)
            try {
                // If the file cannot be opened, the request is still posted, only without the
                // json_file part.
                requestParams.put("json_file", jsonFile, ContentType.APPLICATION_JSON.toString())
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            postResponse(requestParams, poll, holder)

            caDialog.dismiss()
        })
        caDialog.show()
    }

    private class TakeCustomResponseCancelListener internal constructor(private val holder: StreamViewHolder,
                                                                        private val editText: MAEmojiEditText) : View.OnClickListener {

        override fun onClick(v: View) {
            KeyboardUtils.hide(holder.itemView.context, editText)
        }
    }

    private fun postResponse(requestParams: RequestParams, poll: RichCardsActions?, holder: StreamViewHolder) {
        // The poll is removed locally and the snackbar is shown at once. Neither waits for the
        // server reply, and both callbacks are empty.
        PollsDBHelper.getInstance(holder.itemView.context).removePoll(poll!!.pollId)
        val handler = PostResponseCallback(requestParams, holder)
        CACompatActivity.getAsyncHttpClient().post(APIConstants.POLL_RESPONSE_URL, requestParams, handler)
        Console.showSnackBar(holder.itemView.context, holder.itemView.context.getString(R.string.poll_response_recorded), 5, true, null, null)
    }

    private class PostResponseCallback internal constructor(private val requestParams: RequestParams,
                                                            private val holder: StreamViewHolder) : AsyncHttpResponseHandler() {

        override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
        }

        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?,
                               error: Throwable?) {
        }
    }

    private fun populateUnifiedNativeAdView(unifiedNativeAd: UnifiedNativeAd?,
                                            parentLayout: CircularRevealCardView,
                                            holder: StreamViewHolder,
                                            position: Int) {
        val adView = parentLayout.findViewById<View>(R.id.ad_unified_layout) as UnifiedNativeAdView
        // Any view type other than 0 counts as having a background colour. Both listeners below
        // get this flag.
        val hasBgColor = adapter.getItemViewType(position) != 0
        val parentView = holder.itemView as ViewGroup

        val headline = adView.findViewById<CATextView>(R.id.link_title)
        // A null ad throws here.
        headline.text = unifiedNativeAd!!.headline
        adView.headlineView = headline

        val body = adView.findViewById<CATextView>(R.id.link_content)
        body.text = unifiedNativeAd.body
        adView.bodyView = body

        // Without an icon the view is hidden and is not registered as iconView.
        if (unifiedNativeAd.icon != null) {
            val icon = adView.findViewById<ImageView>(R.id.ad_icon)
            icon.setImageDrawable(unifiedNativeAd.icon.drawable)
            adView.iconView = icon
        } else {
            val icon = adView.findViewById<ImageView>(R.id.ad_icon)
            icon.visibility = View.GONE
        }

        val cta = adView.findViewById<CATextView>(R.id.action)
        cta.text = unifiedNativeAd.callToAction
        adView.callToActionView = cta

        val advertiser = adView.findViewById<CATextView>(R.id.link_footer)
        advertiser.text = unifiedNativeAd.advertiser
        adView.advertiserView = advertiser

        val mediaView = adView.findViewById<MediaView>(R.id.link_thumbnail)
        mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        adView.mediaView = mediaView
        mediaView.mediaContent = unifiedNativeAd.mediaContent
        mediaView.setOnHierarchyChangeListener(HierarchyChangeListener())

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(unifiedNativeAd)

        // Both listeners are registered against the holder's root view but update parentLayout.
        LiveViewManager.registerView(CAPreference.BACKGROUND, parentView,
                BackgroundViewListener(parentLayout, hasBgColor))

        LiveViewManager.registerView(CAPreference.THEME, parentView,
                ThemeViewListener(parentLayout, hasBgColor))
    }
}
