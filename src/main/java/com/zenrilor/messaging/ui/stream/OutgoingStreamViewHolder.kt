/*
 * Binds one sent message into its feed row. It copies the message's fields into the base holder,
 * styles the bubble, indicators and avatar from theme and preferences, and fills plain-text
 * bodies. It then passes the avatar, timestamp, stream cards and ad cards to StreamItemBinder. The
 * fragment supplies context, conversation arguments and the ads loader. Each bind registers
 * live-view callbacks so that later theme changes recolor the row and bubble; adapterPosition
 * picks the per-row ads and cards.
 */
package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterFeedOutboxLayoutBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.view.AvatarView

@Suppress("LeakingThis")
class OutgoingStreamViewHolder(
    private val binding: AdapterFeedOutboxLayoutBinding,
    private val fragment: StreamListFragment,
    private val itemBinder: StreamItemBinder
) : StreamViewHolder(binding.root){
    fun bind(message: Message) = with(binding){
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        setMessageTime(message.timestamp)
        setSim(message.simPhoneNumber)
        streamCardsData = message.streamCards
        streamCardsProcessed = message.streamCardsProcessed
        setMessageType(message.messageType)
        setStreamCardsDisplayedCounter(message.streamCardsDisplayedCounter)
        _richCardsContainer = richCardsContainer

        // On-color text styling is used only when a bubble style other than none is chosen and the
        // sent color differs from the neutral color.
        SMSBodyText.setOnColorBackground( !CAPreferences.getString(CAPreference.BUBBLES_STYLE).equals(
            BubblePreferenceDialog.BUBBLE_NONE_STYLE,
            ignoreCase = true
        ) && ThemeManager.getSentBubbleColor() != ThemeManager.getNeutralBubbleColor())
        // The first argument is true when sent avatars are shown, that is, when HIDE_AVATAR_SENT
        // is false.
        SMSBodyText.setBackgroundResource(getBubbleBackgroundResource(!CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT), true))
        // The tint must follow setBackgroundResource because it acts on the drawable just set. A
        // null background throws NullPointerException, which is swallowed so binding continues.
        try {
            SMSBodyText.background.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP)
        } catch (ignored: NullPointerException) {
        }

        deliveredIndicator.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
        detailsFlag.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)

        avatar.setContactName(AvatarView.ME)
        avatar.assignContactUri(ContactsContract.Profile.CONTENT_URI)

        // With the avatar hidden, the body, media view and card container get a 70px left margin.
        // Clearing goneEndMargin leaves no gap where the gone avatar sat.
        if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) {
            val params = SMSBodyText.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(70, 0, 0, 0)
            params.goneEndMargin = 0

            val params2 = mmsView.layoutParams as ConstraintLayout.LayoutParams
            params2.setMargins(70, 0, 0, 0)
            params2.goneEndMargin = 0

            val params3 = richCardsContainerParent.layoutParams as ConstraintLayout.LayoutParams
            params3.setMargins(70, 0, 0, 0)
            params3.goneEndMargin = 0

            (spaceIndicator.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin = 0
            avatar.setVisibility(View.GONE)
        }

        SMStimeText.setOnColorBackground(false)

        SMSBodyText.setTypeface(FontManager.getFont(fragment.context, 1), Typeface.NORMAL)

        // Under the BACKGROUND key, refresh resets the row's ripple background when that
        // preference changes.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND,
            binding,
            object : LiveView {
                override fun refresh(key: String) {
                    itemView.background = ThemeManager.getRippleBackground()
                }
            }
        )
        // Recolors the bubble on refresh, with the same guard against a missing background.
        setLiveViewCallback(object : LiveView {
            override fun refresh(key: String) {
                try {
                    SMSBodyText.background.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                } catch (ignored: NullPointerException) {
                }
            }
        })

        // Only plain-text messages fill the body here. An empty body hides the view so no blank
        // bubble shows.
        if (message.mimeType == MimeType.TEXT_PLAIN) {
            SMSBodyText.text = message.data
            // A mask of 0 turns off automatic link detection on the body text.
            SMSBodyText.autoLinkMask = 0
            SMSBodyText.visibility = if (TextUtils.isEmpty(message.data)) View.GONE else View.VISIBLE

            // Forwards taps on the body to the row, so tapping the text acts like tapping the row.
            SMSBodyText.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@OutgoingStreamViewHolder.itemView.callOnClick()
                }
            })
        }
        itemBinder.bindAvatar(avatar, message, fragment.activity, fragment.argManager.isGroup, fragment.argManager.phoneNumbers)
        itemBinder.bindTimestamp(SMStimeText, message, fragment.argManager.isGroup)

        // Cards are rendered only after the message's stream cards are marked processed.
        if (message.streamCardsProcessed) {
            itemBinder.streamCards(richCardsContainer, this@OutgoingStreamViewHolder, adapterPosition, message.conversationId)
        }

        // The ad is looked up by adapterPosition. A lookup that throws is logged and skipped, and
        // a null result binds no ad.
        if (fragment.adsLoader.nativeAdsFinal.isNullOrEmpty().not()) {
            var unifiedNativeAd: UnifiedNativeAd? = null
            try {
                unifiedNativeAd = fragment.adsLoader.nativeAdsFinal[adapterPosition]
            } catch (e: Exception) {
                e.printStackTrace()
            }
            unifiedNativeAd?.let {
                itemBinder.bindAdMobNativeAd(this@OutgoingStreamViewHolder, it, adapterPosition)
            }
        }

        // The Amazon card appears only when ads are supported and the user is not premium.
        if (SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) {
            itemBinder.bindAmazonAdsRichCard(this@OutgoingStreamViewHolder, adapterPosition)
        }


        // The ask-others card is bound for every row, whatever the message type.
        itemBinder.bindAskOthersRichCard(this@OutgoingStreamViewHolder, adapterPosition)
    }
}
