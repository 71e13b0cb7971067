package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.VisibilityTracker
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.AmazonProduct
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.poll.PollUtils
import java.util.ArrayList
import java.util.HashSet

import kotlin.Lazy

// Binds stream card views such as the Amazon ad rich card and the ask-others card.
class StreamItemBinder(private val adapter: StreamListAdapter) {

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private val mPreviewRichCardsViews = HashSet<RichCardsViewWrapper>()
    private lateinit var mVisibilityTrackerDelegate: Lazy<VisibilityTracker>

    private val mVisibilityTracker: VisibilityTracker
        get() = mVisibilityTrackerDelegate.value

    enum class streamCardType {
        RichCard, GoogleAd, AmazonAd, CreatePost
    }

    /**
     * Pairs a card view with its message and position; the ad constructor also keeps the native ad
     * view.
     */
    class RichCardsViewWrapper {
        val messageId: Long
        val position: Int
        val view: View
        private var afsNativeAd: View? = null
        val type: streamCardType


        constructor(
            view: View, card: RichCard?,
            messageId: Long,
            position: Int,
            type: streamCardType
        ) {
            this.view = view
            this.messageId = messageId
            this.position = position
            this.type = type
        }

        constructor(
            view: View, afsNativeAd: View?,
            messageId: Long,
            position: Int,
            type: streamCardType
        ) {
            this.view = view
            this.afsNativeAd = afsNativeAd
            this.messageId = messageId
            this.position = position
            this.type = type
        }


    }

    fun bindAmazonAdsRichCard(holder: StreamViewHolder, position: Int) {
        val cardView = holder.itemView
        // Inflated without a parent, so a fresh ad container is made on every bind and the layout
        // root's own params are not applied.
        val adContainer = LayoutInflater.from(cardView.context)
            .inflate(R.layout.ad_amazon, null) as CircularRevealCardView
        populateAmazonAdView(adContainer, holder, position, object : GeneralResponseListener {
            override fun onSuccess(result: String) {
                val previewCardViews = ArrayList<RichCardsViewWrapper>()
                for (view in mPreviewRichCardsViews) {
                    if (view.messageId == holder.messageId) {
                        previewCardViews.add(view)
                    }
                }
                if (previewCardViews.isEmpty()) {
                    return
                }
                // Copy so the loop below can walk previewCardViews while items are taken out of
                // cardViews and the shared set.
                val cardViews: ArrayList<RichCardsViewWrapper> = previewCardViews.clone() as ArrayList<RichCardsViewWrapper>
                // Drop any earlier AmazonAd wrapper for this message, so binding the same holder
                // again replaces its ad instead of stacking another.
                for (cardView in previewCardViews) {
                    if (cardView.type == streamCardType.AmazonAd) {
                        cardViews.remove(cardView)
                        mPreviewRichCardsViews.remove(cardView)
                    }
                }
                val viewPlansMessageViews = cardViews.clone() as ArrayList<RichCardsViewWrapper>
                // The ad takes the remaining card count plus one as its position; two other cards
                // give position 3.
                val adWrapper = RichCardsViewWrapper(
                    adContainer,
                    adContainer, holder.messageId, viewPlansMessageViews.size + 1,
                    streamCardType.AmazonAd
                )
                viewPlansMessageViews.add(adWrapper)
                // Kept in the shared set so a later bind of this message can find and remove this
                // wrapper.
                mPreviewRichCardsViews.add(adWrapper)
                if (viewPlansMessageViews.size > 1) {
                    viewPlansMessageViews.sortWith(StreamItemBinderSortBy())
                }
                // Cleared first because every card for the message is re-added below.
                holder._richCardsContainer?.removeAllViews()
                for (cardViewWrapper in viewPlansMessageViews) {
                    Log.d(StreamListAdapter.TAG, "Position: " + cardViewWrapper.position);
                    if (cardViewWrapper.messageId == holder.messageId) {
                        // Zero width with weight 1 splits the row width evenly between the cards.
                        val cardLayoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                        )
                        cardLayoutParams.gravity = Gravity.TOP
                        cardLayoutParams.leftMargin = 32
                        cardLayoutParams.topMargin = 32
                        cardLayoutParams.bottomMargin = 32
                        cardLayoutParams.topMargin = 32
                        // A view can have only one parent, so it is detached from any earlier
                        // container before addView; a null or non-LinearLayout parent is ignored.
                        try {
                            (cardViewWrapper.view.parent as LinearLayout).removeView(cardViewWrapper.view)
                        } catch (e: Exception) {

                        }

                        try {
                            holder._richCardsContainer?.addView(
                                cardViewWrapper.view,
                                cardLayoutParams
                            )
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onFailure(failureMessage: String) {
            }
        })
    }

    private fun populateAmazonAdView(
        adView: CircularRevealCardView,
        data: StreamViewHolder,
        position: Int,
        responseListener: GeneralResponseListener
    ) {

        // Data of two characters or fewer gets no ad; the failure callback here does nothing, so
        // the container stays as it was.
        if (data.data.isNullOrEmpty() || data.data!!.length <= 2) {
            responseListener.onFailure("")
            return
        }

        // Main-thread handler passed to the runnable so results can be posted back to the WebView
        // on the UI thread.
        val uiHandler = Handler(Looper.getMainLooper())
        adapter.getItemViewType(position)

        val wv = adView.findViewById<View>(R.id.web_view) as WebView
        wv.settings.javaScriptEnabled = true
        wv.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wv.isScrollbarFadingEnabled = false

        wv.webChromeClient = object : WebChromeClient() {

        }

        wv.webViewClient = object : WebViewClient() {
        }

        // TEXT_AUTOSIZING exists only from KitKat on; older devices use NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING;
        } else {
            wv.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL;
        }

        val product = AmazonProduct()
        // The holder's data replaces the placeholder word in the search URL; data is non-empty
        // here after the check above.
        val url = data.data?.let {
            "https://www.amazon.com/s?k=shoes&__mk_es_US=%C3%85M%C3%85%C5%BD%C3%95%C3%91&ref=nb_sb_noss_2"
                .replace("shoes", it)
        }

        val runnable: Runnable =
            populateAmazonAdViewRunnable(product, uiHandler, responseListener, wv, url)
        // The product fetch runs on its own new thread, one per bind, keeping it off the main
        // thread.
        val productFetch = Thread(runnable)
        productFetch.start()

    }

    private fun createAskOthersCardView(holder: StreamViewHolder, position: Int): View {
        // View type 0 is the light style; any other type is drawn with the dark tint.
        val isDarkTheme: Boolean = adapter.getItemViewType(position) != 0

        // Inflated with the item view as parent for its layout params but not attached; the caller
        // adds it.
        val v = LayoutInflater.from((holder.itemView as ViewGroup).context)
            .inflate(R.layout.add_marketplace_stream_card, holder.itemView as ViewGroup, false)
        val icon = v.findViewById<View>(R.id.add_logo) as AppCompatImageView
        // mutate() so the color filter changes only this icon, not other views sharing the same
        // drawable state.
        icon.drawable
            .mutate()
            .setColorFilter(
                if (isDarkTheme) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )

        // Icon, title and the whole card share one action: a poll starts only for plain-text data,
        // but the click event is logged in every case.
        icon.setOnClickListener { v ->
            if (holder.mimeType == MimeType.TEXT_PLAIN && holder.data != null) {
                PollUtils.createPollCampaign(
                    (holder.itemView as ViewGroup).context as CACompatActivity,
                    holder.data!!, true
                )
            }
            val bundle = Bundle()
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
            bundle.putString(
                "title",
                holder.data
            )
            mFirebaseAnalytics!!.logEvent("create_card_clicked", bundle)
        }

        val title: TextView = v.findViewById<View>(R.id.add_title) as CATextView
        title.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER)
        title.setOnClickListener { view ->
            if (holder.mimeType == MimeType.TEXT_PLAIN && holder.data != null) {
                PollUtils.createPollCampaign(
                    (holder.itemView as ViewGroup).context as CACompatActivity,
                    holder.data!!, true
                )
            }
            val bundle = Bundle()
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
            bundle.putString(
                "title",
                holder.data
            )
            mFirebaseAnalytics!!.logEvent("create_card_clicked", bundle)
        }

        v.setOnClickListener { view ->
            if (holder.mimeType == MimeType.TEXT_PLAIN && holder.data != null) {
                PollUtils.createPollCampaign(
                    (holder.itemView as ViewGroup).context as CACompatActivity,
                    holder.data!!, true
                )
            }
            val bundle = Bundle()
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
            bundle.putString(
                "title",
                holder.data
            )
            mFirebaseAnalytics!!.logEvent("create_card_clicked", bundle)
        }

        v.visibility = View.VISIBLE

        // Both registrations are tied to the item view so background and theme preference changes
        // restyle this card while it is shown.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND, holder.itemView as ViewGroup,
            CreateAskOthersCardViewBackgroundListener(v, isDarkTheme)
        )

        LiveViewManager.registerView(
            CAPreference.THEME, holder.itemView as ViewGroup,
            CreateAskOthersCardViewThemeListener(v, isDarkTheme)
        )

        return v
    }

}
