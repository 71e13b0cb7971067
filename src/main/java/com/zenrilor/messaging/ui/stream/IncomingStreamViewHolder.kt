/*
 * Binds one received message into a feed row. It copies the message fields into the base holder's
 * state, styles the bubble from the theme and preferences, and passes the avatar, timestamp,
 * stream cards and ad cards to the shared StreamItemBinder. Appearance is read again from
 * CAPreferences and ThemeManager on each bind. Two LiveView callbacks redo the row background and
 * the bubble tint when those settings change. The card container is stored on the holder before
 * any card binder runs, because card and ad binders get the holder itself and its adapter
 * position.
 */
package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterFeedInboxLayoutBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment

/**
 * The fragment supplies the context, activity, group and phone-number arguments, and the ad loader
 * used during binding.
 */
class IncomingStreamViewHolder(private val binding: AdapterFeedInboxLayoutBinding, private val fragment: StreamListFragment, private val itemBinder: StreamItemBinder) : StreamViewHolder(binding.root) {
    /**
     * The base-holder fields are filled first so the item binders called at the end can read them.
     */
    fun bind(message: Message) {
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        setMessageTime(message.timestamp)
        setSim(message.simPhoneNumber)
        streamCardsData = message.streamCards
        streamCardsProcessed = message.streamCardsProcessed
        setMessageType(message.messageType)
        setStreamCardsDisplayedCounter(message.streamCardsDisplayedCounter)
        _richCardsContainer = binding.richCardsContainer
        // The body text is told it sits on a coloured bubble only when the bubble style is not the
        // none style and the received colour differs from the neutral colour. For example, a
        // received colour equal to neutral gives false.
        binding.SMSBodyText.setOnColorBackground(CAPreferences.getString(CAPreference.BUBBLES_STYLE).equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, ignoreCase = true) == false && ThemeManager.getReceivedBubbleColor() != ThemeManager.getNeutralBubbleColor())
        // The first argument is true when the received avatar is shown.
        binding.SMSBodyText.setBackgroundResource(getBubbleBackgroundResource(!CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED), false))
        try {
            // The background can be null, and the exception is swallowed so the bind continues
            // without a tint.
            binding.SMSBodyText.background.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
        } catch (e: NullPointerException) {
            // ignored
        }
        binding.deliveredIndicator.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
        binding.detailsFlag.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
        // Without the avatar, the bubble and its content move to the start edge
        if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) {
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin = 0
            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin = 0
            (binding.richCardsContainerParent.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
            (binding.richCardsContainerParent.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin = 0
            (binding.spaceIndicator.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin = 0
            binding.avatar.visibility = View.GONE
        }
        binding.SMStimeText.setOnColorBackground(false)
        binding.SMSBodyText.setTypeface(FontManager.getFont(fragment.context, 1), 0)
        // The listener is registered under the BACKGROUND key for this binding, so a theme change
        // repaints the row ripple.
        LiveViewManager.registerView(CAPreference.BACKGROUND, binding, object : LiveView {
            override fun refresh(key: String?) {
                itemView.background = ThemeManager.getRippleBackground()
            }
        })
        // Reapplies the received bubble tint on refresh, ignoring a missing background as the bind
        // does.
        setLiveViewCallback(object : LiveView {
            override fun refresh(key: String?) {
                try {
                    binding.SMSBodyText.background.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                } catch (e: NullPointerException) {
                    // ignored
                }
            }
        })
        // Only plain-text messages set the body here; other MIME types leave the text view as it
        // is.
        if (message.mimeType == MimeType.TEXT_PLAIN) {
            val data: String? = message.data
            binding.SMSBodyText.setText(data)
            // A mask of zero turns off automatic linkification for this text.
            binding.SMSBodyText.setAutoLinkMask(0)
            binding.SMSBodyText.setVisibility(if (!TextUtils.isEmpty(message.data)) View.VISIBLE else View.GONE)
            // Taps on the bubble are forwarded to the row, so the row's own click handler runs.
            binding.SMSBodyText.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    itemView.callOnClick()
                }
            })
        }
        itemBinder.bindAvatar(binding.avatar, message, fragment.activity, fragment.argManager.isGroup, fragment.argManager.phoneNumbers)
        itemBinder.bindTimestamp(binding.SMStimeText, message, fragment.argManager.isGroup)
        // Stream cards are drawn only after the message has been marked as processed.
        if (message.streamCardsProcessed) {
            itemBinder.streamCards(binding.richCardsContainer, this@IncomingStreamViewHolder, getAdapterPosition(), message.conversationId)
        }
        val nativeAdsFinal = fragment.adsLoader.nativeAdsFinal
        if (!nativeAdsFinal.isNullOrEmpty()) {
            var nativeAd: UnifiedNativeAd? = null
            try {
                // Ads are looked up by adapter position. A position past the list or an item of
                // another type throws, gets printed, and leaves nativeAd null.
                nativeAd = fragment.adsLoader.nativeAdsFinal!!.get(getAdapterPosition()) as UnifiedNativeAd?
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            if (nativeAd != null) {
                itemBinder.bindAdMobNativeAd(this@IncomingStreamViewHolder, nativeAd, getAdapterPosition())
            }
        }
        // The Amazon card is bound only when ads are supported and the user is not premium.
        if (SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) {
            itemBinder.bindAmazonAdsRichCard(this@IncomingStreamViewHolder, getAdapterPosition())
        }
        // This card is passed to the binder on every bind, with no condition.
        itemBinder.bindAskOthersRichCard(this@IncomingStreamViewHolder, getAdapterPosition())
    }
}
