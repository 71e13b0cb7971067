package com.zenrilor.messaging.ui.stream

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.VisibilityTracker
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.view.AvatarView
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.utils.DateFormatter
import java.util.WeakHashMap

class StreamItemBinder(private val adapter: StreamListAdapter) {

    /**
     * Wrappers stay cached across binds, so rebinding a message reuses its inflated card views
     * instead of inflating them again.
     */
    private val mPreviewRichCardsViews = HashSet<RichCardsViewWrapper>()
    /**
     * Keyed weakly by card view, so entries drop once a view is collected; the pair is (adapter
     * position, card index within that message).
     */
    private val mViewPositionMap = WeakHashMap<View, Pair<Int, Int>>()

    private val mVisibilityTracker by lazy {
        adapter.activity?.let { VisibilityTracker(it) }
    }

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Reading mVisibilityTracker here creates the lazy tracker at construction; it stays null when
     * the adapter has no activity.
     */
    init {
        mVisibilityTracker.let {
            it?.setVisibilityTrackerListener(object :
                VisibilityTracker.VisibilityTrackerListener {
                override fun onVisibilityChanged(
                    visibleViews: MutableList<View>?,
                    invisibleViews: MutableList<View>?
                ) {
                    handleVisibleViews(visibleViews!!)
                }
            })
        }
        mFirebaseAnalytics = adapter.activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    /**
     * Removing the listener stops impression logging after the screen stops.
     */
    fun onStop() {
        mVisibilityTracker.let {
            it?.removeVisibilityTrackerListener()
        }
    }

    /*
       ============================================================
          Impression Logging For RichCards
       ============================================================
    */
    private fun handleVisibleViews(visibleViews: List<View>) {
        visibleViews.forEach {
            val pair = mViewPositionMap.get(it)
            try {
                // The cursor row is chosen by the adapter position stored when the view was bound.
                adapter.dataProvider.messages.moveToPosition(pair!!.first)
                val data = adapter.dataProvider.messages.getString(
                    adapter.dataProvider.messages.getColumnIndex(
                        "stream_cards"
                    )
                )

                val streamCardsDataArray = ArrayList<RichCard>()
                // Gson returns null for an empty string, and addAll(null) would throw, so parsing
                // is skipped.
                if (data.isNotEmpty()) {
                    val listType = object : TypeToken<ArrayList<RichCard>>() {}.type
                    val list = Gson().fromJson<ArrayList<RichCard>>(data, listType)
                    streamCardsDataArray.addAll(list)
                }
                val params = Bundle()
                params.putInt(FirebaseAnalytics.Param.VALUE, 1)
                // pair.second is the card's index in the parsed list, matching the order the cards
                // were added to the container.
                params.putString("title", streamCardsDataArray[pair.second].title)
                params.putString("url", streamCardsDataArray[pair.second].footer)
                params.putString("type", streamCardsDataArray[pair.second].richCardType)
                mFirebaseAnalytics!!.logEvent("stream_card_impression", params)
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Stop logging the remaining views after the first failure
                return
            }
        }
    }

    /*
       ============================================================
          Contact Avatar And TimeStamp
       ============================================================
    */
    fun bindAvatar(avatar: AvatarView, message: Message, activity: FragmentActivity?, group: Boolean, phoneNumbers: String) {
        // Group threads show each sender's own contact; one-to-one threads show the conversation's
        // recipient.
        if (!message.isMe) {
            // Set the contact photo of the sender
            if (group) {
                Contact.get(message.fromNumber, true, false).apply {
                    val drawable = getAvatar(avatar.context, null)
                    avatar.setImageDrawable(drawable)
                    avatar.setContactName(this.name)
                    if (existsInDatabase()) {
                        avatar.assignContactUri(this.uri)
                    } else {
                        avatar.assignContactFromPhone(this.number, true)
                    }
                }
            } else {
                // Set the contact photo of the conversation's recipient
                Contact.get(phoneNumbers, true, false).apply {
                    val drawable = getAvatar(avatar.context, null)
                    avatar.setImageDrawable(drawable)
                    avatar.setContactName(this.name)
                    if (existsInDatabase()) {
                        avatar.assignContactUri(this.uri)
                    } else {
                        avatar.assignContactFromPhone(this.number, true)
                    }
                }
            }
        } else {
            // For outgoing messages we are always using the owners contact card
            if (adapter.self!!.existsInDatabase()) {
                // Contact exists inside ContactsContract
                avatar.setImageDrawable(adapter.self!!.getAvatar(avatar.context, null))
                avatar.setContactName(adapter.self!!.name)
                avatar.assignContactUri(adapter.self!!.uri)
            } else {
                // If activity is null the loaded contact is never applied to the avatar.
                MessagingApp.getApplication().mExecutor.execute {
                    // Load the owner's contact card off the main thread
                    val me = Contact.getMe(true)
                    activity?.runOnUiThread {
                        avatar.setImageDrawable(me.getAvatar(avatar.context, null))
                        avatar.setContactName(me.name)
                        avatar.assignContactUri(me.uri)
                    }
                }
            }
        }
    }

    fun bindTimestamp(timeTextView: CATextView, message: Message, group: Boolean) {
        // Sending takes precedence over failed, and the failed label only applies to outgoing
        // messages.
        val timestamp: String = when {
            message.isSending ->
                timeTextView.context.getString(R.string.status_sending)
            message.isOutgoingMessage && message.isFailedMessage ->
                timeTextView.context.resources.getString(R.string.status_failed)
            else ->
                DateFormatter.getMessageTimestamp(timeTextView.context, message.timestamp)
        }

        // For incoming group messages, add the sender's name to the timestamp text
        timeTextView.text = if (group && !message.isMe && !TextUtils.isEmpty(message.from)) {
            timeTextView.context.getString(R.string.message_timestamp_format, timestamp, message.from)
        } else {
            timestamp
        }
    }

    fun streamCards(richCardsContainer: LinearLayout, holder: StreamViewHolder, position: Int, conversationId: Long) {
        // Nothing is rendered until the holder's card data has been processed.
        if (holder.streamCardsProcessed) {
            if (holder.streamCardsData != null && holder.streamCardsData!!.isNotEmpty()) {
                val streamCardsWrapper = ArrayList<RichCardsViewWrapper>()
                mPreviewRichCardsViews.forEach { it2 ->
                    if (it2.messageId == holder.messageId) {
                        streamCardsWrapper.add(it2)
                    }
                }
                // No cached views for this message yet, so each card is inflated and cached once.
                if (streamCardsWrapper.isEmpty()) {
                    val streamCardsDataArray = ArrayList<RichCard>()
                    val listType = object : TypeToken<ArrayList<RichCard>>() {}.type
                    val list = Gson().fromJson<ArrayList<RichCard>>(holder.streamCardsData, listType)
                    streamCardsDataArray.addAll(list)
                    streamCardsDataArray.forEach { it: RichCard ->
                        val view = createRichCardView(
                            LayoutInflater.from(holder.itemView.context),
                            it,
                            holder, position,
                            conversationId
                        )
                        val windelle = RichCardsViewWrapper(
                            view,
                            it,
                            holder.messageId,
                            streamCardsDataArray.indexOf(it),
                            streamCardType.RichCard
                        )
                        mPreviewRichCardsViews.add(windelle)
                        streamCardsWrapper.add(windelle)
                    }
                } else {
                    mPreviewRichCardsViews.addAll(streamCardsWrapper)
                }
                if (streamCardsWrapper.size > 1) {
                    // Sorting restores card order, since cached wrappers may be collected in any
                    // order from the set.
                    streamCardsWrapper.sortBy { it.position }
                }

                // Clearing first keeps a recycled holder from showing another message's cards.
                richCardsContainer.removeAllViews()
                streamCardsWrapper.forEach { it ->
                    Log.d(StreamListAdapter.TAG, "Position: ${it.position}")
                    if (it.messageId == holder.messageId) {
                        // Zero width with weight 1 splits the container's width equally between
                        // cards.
                        val params = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                        // Margins are raw pixels, not density-independent units.
                        params.apply {
                            gravity = Gravity.TOP
                            leftMargin = 32
                            topMargin = 32
                            bottomMargin = 32
                            topMargin = 32
                        }
                        // A view can have only one parent, so a cached card is detached from any
                        // previous container before being added; addView throws
                        // IllegalStateException otherwise.
                        try {
                            (it.view.parent as LinearLayout).removeView(it.view)
                        } catch (ignored: Exception) {
                        }
                        try {
                            richCardsContainer.addView(it.view, params)
                        } catch (ignored: IllegalStateException) {
                            ignored.printStackTrace()
                        }
                        // Stored after sorting, so the index matches the card's place in the
                        // stream_cards list read back in handleVisibleViews.
                        mViewPositionMap[it.view] = Pair(position, streamCardsWrapper.indexOf(it))
                        mVisibilityTracker.apply {
                            this!!.addView(it.view, 80)
                        }
                    }
                }
            }
        }
    }

    /**
     * Cards built in this class are always tagged RichCard.
     */
    enum class streamCardType {
        RichCard,
        GoogleAd,
        AmazonAd,
        CreatePost
    }
}
