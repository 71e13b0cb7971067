package com.zenrilor.messaging.ui.conversationlist

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.utils.DateFormatter

import org.json.JSONArray
import org.json.JSONException

/**
 * Conversation list over a cursor of the app's conversation table, one row per conversation.
 * While ads are shown to the user and the list is not empty, position 0 is a native ad row that
 * ConversationAdListLoader fills; it takes no space until an ad has arrived.
 */
class ConversationListAdapter(context: CACompatActivity, private val fragment: ConversationListFragment) :
    RecyclerCursorAdapter<RecyclerView.ViewHolder, Conversation>(context) {

    companion object {
        private const val VIEW_TYPE_CONVERSATION = 0
        private const val VIEW_TYPE_AD = 1

        /**
         * Stable id of the ad row; conversation ids are positive.
         */
        private const val AD_ROW_ID = -2L
    }

    private val dataProvider = ConversationAdapterDataProvider(this, context)

    val conversations: List<Conversation>
        get() = dataProvider.conversations

    fun findPositionForConversationId(conversationId: Long): Int =
        dataProvider.findPositionForConversationId(conversationId)

    fun getCountForSection(type: Int): Int = dataProvider.getCountForSection(type)

    /**
     * Number of conversation rows in the cursor; 0 for no cursor or a closed one.
     */
    private fun cursorRows(): Int {
        val cursor = mCursor
        return if (cursor != null && !cursor.isClosed) cursor.count else 0
    }

    /**
     * 1 when position 0 is the ad row. An empty list gets no ad row, so it still counts as empty.
     */
    private fun adOffset(): Int =
        if (cursorRows() > 0 && SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) 1 else 0

    override fun getItemCount(): Int = cursorRows() + adOffset()

    override fun getItemViewType(position: Int): Int =
        if (position < adOffset()) VIEW_TYPE_AD else VIEW_TYPE_CONVERSATION

    override fun getItemId(position: Int): Long {
        if (position < adOffset()) {
            return AD_ROW_ID
        }
        val cursor = mCursor
        return if (cursor != null && !cursor.isClosed && cursor.moveToPosition(position - adOffset())) {
            cursor.getLong(cursor.getColumnIndexOrThrow(Conversation.COLUMN_ID))
        } else {
            RecyclerView.NO_ID
        }
    }

    /**
     * The conversation at this adapter position, read from the shared cursor into its own object.
     */
    override fun getItem(position: Int): Conversation {
        val cursor = mCursor
        check(cursor != null && !cursor.isClosed && cursor.moveToPosition(position - adOffset())) {
            "Cursor not readable at position $position"
        }
        return Conversation().apply { fillFromCursor(cursor) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == VIEW_TYPE_AD) {
            return UnifiedNativeAdViewHolder(inflater.inflate(R.layout.conversation_list_ad, parent, false))
        }
        val holder = ConversationListViewHolder(mContext, inflater.inflate(R.layout.list_item_conversation, parent, false))
        // Registered once per holder under this adapter, so a background change re-applies the
        // row ripple without a rebind.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {
            override fun refresh(key: String) {
                holder.root.background = ThemeManager.getRippleBackground()
            }
        })
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UnifiedNativeAdViewHolder) {
            bindAd(holder, fragment.adsLoader.nativeAdsFinal.firstOrNull())
            return
        }
        val rowHolder = holder as ConversationListViewHolder
        val conversation = getItem(position)

        rowHolder.mData = conversation
        rowHolder.mContext = mContext
        rowHolder.mClickListener = mItemClickListener
        rowHolder.root.setOnClickListener(rowHolder)
        rowHolder.root.setOnLongClickListener(rowHolder)

        rowHolder.snippetView?.text = conversation.snippet ?: ""
        rowHolder.timeText.text = DateFormatter.getMessageTimestamp(mContext, conversation.timestamp)

        // Every marker is set both ways, because recycled holders keep the previous row's state.
        rowHolder.unreadView.text = ""
        rowHolder.unreadView.visibility = if (conversation.read) View.GONE else View.VISIBLE
        rowHolder.errorIndicator.visibility = if (conversation.mHasError) View.VISIBLE else View.GONE
        rowHolder.mutedView.visibility = if (conversation.notificationsMute) View.VISIBLE else View.GONE
        rowHolder.pinnedView.visibility = if (conversation.pinned) View.VISIBLE else View.GONE
        if (hasMeiMessages(conversation.meiMessages)) {
            rowHolder.meiMessageUnreadView.visibility = View.VISIBLE
            rowHolder.meiMessageUnreadView.start()
        } else {
            rowHolder.meiMessageUnreadView.visibility = View.GONE
        }
        val imageUri = conversation.imageUri
        if (imageUri.isNullOrEmpty()) {
            Glide.with(mContext).clear(rowHolder.convoThumbnail)
            rowHolder.convoThumbnail.visibility = View.GONE
        } else {
            rowHolder.convoThumbnail.visibility = View.VISIBLE
            Glide.with(mContext).load(Uri.parse(imageUri)).circleCrop().into(rowHolder.convoThumbnail)
        }
        rowHolder.mSelected.visibility =
            if (isInMultiSelectMode() && isSelected(conversation.id)) View.VISIBLE else View.GONE

        // The holder redraws the name, avatar and address line now and on later contact changes.
        // A one-to-one conversation passes its contact as the updated one; a group passes null.
        Contact.addListener(rowHolder)
        rowHolder.onUpdate(if (conversation.isGroup) null else Contact.get(conversation.phoneNumbers, false, false))
    }

    /**
     * True when the stored JSON list of Mei messages has at least one entry.
     */
    private fun hasMeiMessages(meiMessages: String?): Boolean {
        if (meiMessages.isNullOrBlank()) {
            return false
        }
        return try {
            JSONArray(meiMessages).length() > 0
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * Fills the ad views registered by UnifiedNativeAdViewHolder. Without an ad the row is hidden
     * with no height; views the layout leaves out are skipped.
     */
    private fun bindAd(holder: UnifiedNativeAdViewHolder, ad: UnifiedNativeAd?) {
        val params = holder.itemView.layoutParams
        params.height = if (ad == null) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        holder.itemView.layoutParams = params
        holder.itemView.visibility = if (ad == null) View.GONE else View.VISIBLE
        if (ad == null) {
            return
        }
        val adView = holder.adView
        setAdText(adView.headlineView, ad.headline)
        setAdText(adView.bodyView, ad.body)
        setAdText(adView.callToActionView, ad.callToAction)
        setAdText(adView.priceView, ad.price)
        setAdText(adView.storeView, ad.store)
        setAdText(adView.advertiserView, ad.advertiser)
        (adView.iconView as? ImageView)?.let { icon ->
            val image = ad.icon
            if (image == null) {
                icon.visibility = View.GONE
            } else {
                icon.setImageDrawable(image.drawable)
                icon.visibility = View.VISIBLE
            }
        }
        (adView.starRatingView as? RatingBar)?.let { stars ->
            val rating = ad.starRating
            if (rating == null) {
                stars.visibility = View.GONE
            } else {
                stars.rating = rating.toFloat()
                stars.visibility = View.VISIBLE
            }
        }
        adView.setNativeAd(ad)
    }

    /**
     * Shows the text, or hides the view when the ad has none for it.
     */
    private fun setAdText(view: View?, text: String?) {
        val textView = view as? TextView ?: return
        if (text.isNullOrEmpty()) {
            textView.visibility = View.INVISIBLE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }
}
