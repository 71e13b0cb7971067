package com.zenrilor.messaging.ui.stream

import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.zenrilor.messages.improved.R

/**
 * Tracks card wrappers for all messages, matched by messageId, so a rebound holder reuses its
 * cards.
 */
class StreamItemBinder {
    private val mPreviewRichCardsViews: HashSet<RichCardsViewWrapper> = HashSet()

    enum class streamCardType {
        RichCard, GoogleAd, AmazonAd, CreatePost
    }

    /**
     * Replaces this message's ad card and rebuilds its row of cards in position order.
     */
    fun bindAdMobNativeAd(holder: StreamViewHolder, unifiedNativeAd: UnifiedNativeAd?, position: Int) {
        val adView = LayoutInflater.from(holder.itemView.context).inflate(R.layout.ad_unified, null) as CircularRevealCardView

        populateUnifiedNativeAdView(unifiedNativeAd, adView, holder, position)

        // Check the number of Rich Cards On the Post
        val previewCardsForPost = ArrayList<RichCardsViewWrapper>()
        for (cards in mPreviewRichCardsViews) {
            if (cards.messageId == holder.messageId) {
                previewCardsForPost.add(cards)
            }
        }

        // With no tracked cards for this message, returns before the new ad is recorded or
        // attached.
        if (previewCardsForPost.isEmpty()) return

        // Removals go to a copy so the loop over previewCardsForPost is not modified while
        // iterating.
        val unmodifiedPreviewCards = ArrayList(previewCardsForPost)

        // Drops earlier ad wrappers so a message holds at most one.
        for (card in previewCardsForPost) {
            if (card.type === streamCardType.GoogleAd) {
                unmodifiedPreviewCards.remove(card)
                mPreviewRichCardsViews.remove(card)
            }
        }

        val nextCardsForPost = ArrayList(unmodifiedPreviewCards)
        // The ad's position is the remaining card count plus one, e.g. 2 cards give position 3.
        val newWrapper = RichCardsViewWrapper(adView, adView, holder.messageId, nextCardsForPost.size + 1, streamCardType.GoogleAd)
        nextCardsForPost.add(newWrapper)
        mPreviewRichCardsViews.add(newWrapper)

        // order cards by position
        if (nextCardsForPost.size > 1) {
            nextCardsForPost.sortBy { it.position }
        }

        // Cleared first because every card is added again below.
        holder._richCardsContainer?.removeAllViews()

            for (cards in nextCardsForPost) {
                Log.d(StreamListAdapter.TAG, "Position: " + cards.position)
                if (cards.messageId == holder.messageId) {
                    // Zero width with weight 1 splits the row equally among the cards.
                    val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    lp.gravity = Gravity.TOP
                    lp.leftMargin = 32
                    lp.topMargin = 32
                    lp.bottomMargin = 32
                    lp.topMargin = 32

                    // A view can have only one parent, so it is detached from its old container
                    // first. With no parent, the cast throws and is ignored.
                    try {
                        val parent = cards.view.getParent() as LinearLayout
                        parent.removeView(cards.view)
                    } catch (ex: Exception) {

                    }
                    // Add them to the rich card container
                    try {
                        holder._richCardsContainer?.addView(cards.view, lp)
                    } catch (E: IllegalStateException) {
                        E.printStackTrace()
                    }
                }
            }
    }

    fun bindAskOthersRichCard(holder: StreamViewHolder, position: Int) {
        val previewCardsForPost = ArrayList<RichCardsViewWrapper>()
        for (cards in mPreviewRichCardsViews) {
            if (cards.messageId == holder.messageId) {
                previewCardsForPost.add(cards)
            }
        }
        if (previewCardsForPost.isEmpty()) return
        val unmodifiedPreviewCards = ArrayList(previewCardsForPost)

        for (card in previewCardsForPost) {
            // Drops an earlier ask-others card so a message holds at most one.
            if (card.type === streamCardType.CreatePost) {
                unmodifiedPreviewCards.remove(card)
                mPreviewRichCardsViews.remove(card)
            }
        }
        val nextCardsForPost = ArrayList(unmodifiedPreviewCards)
        val view = createAskOthersCardView(holder, position)
        // Fixed position 99 sorts this card after cards with smaller positions.
        val newWrapper = RichCardsViewWrapper(view, view, holder.messageId, 99, streamCardType.CreatePost)
        nextCardsForPost.add(newWrapper)
        mPreviewRichCardsViews.add(newWrapper)

        // order cards by position
        if (nextCardsForPost.size > 1) {
            nextCardsForPost.sortBy { it.position }
        }

        holder._richCardsContainer?.removeAllViews()

        for (cards in nextCardsForPost) {
            Log.d(StreamListAdapter.TAG, "Position: " + cards.position)
            if (cards.messageId == holder.messageId) {
                val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                lp.gravity = Gravity.TOP
                lp.leftMargin = 32
                lp.topMargin = 32
                lp.bottomMargin = 32
                lp.topMargin = 32
                try {
                    val parent = cards.view.getParent() as LinearLayout
                    parent.removeView(cards.view)
                } catch (ex: Exception) {

                }
                try {
                    holder._richCardsContainer?.addView(cards.view, lp)
                } catch (E: IllegalStateException) {
                    E.printStackTrace()
                }
            }
        }
    }
}
