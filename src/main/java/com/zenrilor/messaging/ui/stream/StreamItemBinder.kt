package com.zenrilor.messaging.ui.stream

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.VisibilityTracker
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.crushh.constants.CrushhConstants
import com.zenrilor.messaging.crushh.constants.CrushhConstants.POLL_RESPONSE_STATUS_TYPE
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.models.Answers
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.models.RichCardsActions
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.AmazonProduct
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.view.AvatarView
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.HorizontalBarChart
import com.zenrilor.messaging.ui.view.MAEmojiEditText
import com.zenrilor.messaging.ui.view.PollView
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.QuestionsItem
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.ContentType
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties
import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.WeakHashMap
import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist

// Binds stream card views such as the Amazon ad rich card and the ask-others card.
/**
 * Builds stream card views for StreamListAdapter and asks the adapter for each position's view
 * type to choose sent or received styling.
 *
 * Tracks card wrappers for all messages, matched by messageId, so a rebound holder reuses its
 * cards.
 */
class StreamItemBinder(private val adapter: StreamListAdapter) {

    /**
     * One set for every message in the list, holding rich card, ad and ask-others wrappers alike.
     * RichCardsViewWrapper defines no equals or hashCode, so membership is by object identity and
     * two wrappers for the same card are distinct entries. In the code shown, entries leave the
     * set only when bindAdMobNativeAd, bindAskOthersRichCard or the Amazon callback replace a
     * wrapper of their own type for the same message.
     */
    private val mPreviewRichCardsViews = HashSet<RichCardsViewWrapper>()
    /**
     * Maps a card view to a pair of adapter position and that card's index in the message's sorted
     * card list. Only streamCards writes it and only handleVisibleViews reads it. Weak keys let an
     * entry go once nothing else holds the view, so the map does not by itself keep discarded card
     * views alive.
     */
    private val mViewPositionMap = WeakHashMap<View, Pair<Int, Int>>()

    /**
     * Created on first access, which happens in init, so the tracker exists from construction on.
     * It is null when the adapter has no activity at that point, and every later use then has to
     * cope with null.
     */
    private val mVisibilityTracker by lazy {
        adapter.activity?.let { VisibilityTracker(it) }
    }

    /**
     * Set only when the adapter has an activity at construction. The click, impression and
     * response handlers below dereference it with !!, so logging needs that activity to have been
     * present.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Reading mVisibilityTracker here forces the lazy value, so the tracker is built and its
     * listener attached before any card is bound.
     */
    init {
        mVisibilityTracker.let {
            it?.setVisibilityTrackerListener(object :
                VisibilityTracker.VisibilityTrackerListener {
                override fun onVisibilityChanged(
                    visibleViews: MutableList<View>?,
                    invisibleViews: MutableList<View>?
                ) {
                    // Only the visible list is used; views that leave the screen produce no event.
                    // The !! requires the tracker to report a non-null list.
                    handleVisibleViews(visibleViews!!)
                }
            })
        }
        // getInstance returns the app-wide analytics object, so holding it here adds no per-binder
        // state beyond the reference.
        mFirebaseAnalytics = adapter.activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    /**
     * Detaches the listener so the tracker no longer calls handleVisibleViews. The listener is
     * attached only in init, so after onStop this binder logs no further impressions for its
     * lifetime, and tracked views stay registered with the tracker.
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
        // Logs one stream_card_impression event per visible view. A view's map entry gives the
        // adapter position and the card index; the adapter's message cursor is moved to that row,
        // its stream_cards JSON is parsed again, and the card at that index supplies title, footer
        // (sent under the key url) and type. Example: an entry (5, 1) reads row 5 and logs that
        // row's second card. A view missing from the map makes pair!! throw, and an index past the
        // end of the parsed list throws too; both land in the catch below.
        visibleViews.forEach {
            val pair = mViewPositionMap.get(it)
            try {
                adapter.dataProvider.messages.moveToPosition(pair!!.first)
                val data = adapter.dataProvider.messages.getString(
                    adapter.dataProvider.messages.getColumnIndex(
                        "stream_cards"
                    )
                )

                val streamCardsDataArray = ArrayList<RichCard>()
                // An empty string leaves the list empty, so the indexing further down throws; a
                // null column value already throws here. Either case ends in the catch.
                if (data.isNotEmpty()) {
                    val listType = object : TypeToken<ArrayList<RichCard>>() {}.type
                    val list = Gson().fromJson<ArrayList<RichCard>>(data, listType)
                    streamCardsDataArray.addAll(list)
                }
                // The value parameter is always 1, one unit per impression, so totals of the value
                // equal the number of impressions logged.
                val params = Bundle()
                params.putInt(FirebaseAnalytics.Param.VALUE, 1)
                params.putString("title", streamCardsDataArray[pair.second].title)
                params.putString("url", streamCardsDataArray[pair.second].footer)
                params.putString("type", streamCardsDataArray[pair.second].richCardType)
                // When the binder was built without an activity this !! throws, and the catch
                // absorbs that as well, ending the method.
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
        // Chooses whose avatar to show: for an incoming group message the sender's fromNumber, for
        // an incoming one-to-one message the conversation's phoneNumbers, and for an outgoing
        // message the owner. A contact found in the database is linked by its URI; otherwise the
        // avatar is linked from the phone number. The owner path is synchronous when adapter.self
        // exists in the database and otherwise loads the owner's card on the app executor.
        if (!message.isMe) {
            // Set the contact photo of the sender
            if (group) {
                // The same lookup and binding is repeated in the one-to-one branch below; only the
                // number passed to Contact.get differs.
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
                    // phoneNumbers comes from the caller unchanged, so for a one-to-one
                    // conversation it has to be the single recipient's number for this lookup to
                    // find one contact.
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
                // adapter.self must be non-null here; each access uses !! and would throw
                // otherwise.
                avatar.setContactName(adapter.self!!.name)
                avatar.assignContactUri(adapter.self!!.uri)
            } else {
                // Contact.getMe runs off the main thread, and only the view updates are posted
                // back. The avatar reference is captured, so the result is applied to whatever
                // message that view shows when the callback runs.
                MessagingApp.getApplication().mExecutor.execute {
                    // Load the owner's contact card off the main thread
                    val me = Contact.getMe(true)
                    // With a null activity nothing posts the result back, and the avatar keeps
                    // whatever image it had before this call.
                    activity?.runOnUiThread {
                        avatar.setImageDrawable(me.getAvatar(avatar.context, null))
                        avatar.setContactName(me.name)
                        avatar.assignContactUri(me.uri)
                    }
                }
            }
        }
    }

    /**
     * Builds the text under a message bubble. The when picks the first matching case: a message
     * still sending shows the sending status even if it is also marked failed; the failed status
     * is shown only for outgoing messages; anything else shows the formatted timestamp.
     */
    fun bindTimestamp(timeTextView: CATextView, message: Message, group: Boolean) {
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
            // The format resource gets two arguments, the status or time text and the sender's
            // name, so a translated format can place them in either order.
            timeTextView.context.getString(R.string.message_timestamp_format, timestamp, message.from)
        } else {
            timestamp
        }
    }

    /**
     * Fills the holder's card container with the rich cards of one message. Nothing happens unless
     * holder.streamCardsProcessed is true and streamCardsData is non-empty; in that case the
     * container is not even cleared. On first bind for a messageId the JSON is parsed and one view
     * per card is built and stored; later binds reuse the stored wrappers. The views are then
     * sorted by position, moved into the container and registered for impression tracking.
     */
    fun streamCards(richCardsContainer: LinearLayout, holder: StreamViewHolder, position: Int, conversationId: Long) {
        if (holder.streamCardsProcessed) {
            if (holder.streamCardsData != null && holder.streamCardsData!!.isNotEmpty()) {
                // Gathers every wrapper for this message, whatever its type, so ad and ask-others
                // wrappers added earlier by the other bind methods are collected and re-attached
                // here as well.
                val streamCardsWrapper = ArrayList<RichCardsViewWrapper>()
                mPreviewRichCardsViews.forEach { wrapper ->
                    if (wrapper.messageId == holder.messageId) {
                        streamCardsWrapper.add(wrapper)
                    }
                }
                // No wrapper yet for this messageId, so the cards are parsed from the holder's
                // JSON and built once; the new views stay in mPreviewRichCardsViews for later
                // binds of the same message.
                if (streamCardsWrapper.isEmpty()) {
                    val streamCardsDataArray = ArrayList<RichCard>()
                    val listType = object : TypeToken<ArrayList<RichCard>>() {}.type
                    val list = Gson().fromJson<ArrayList<RichCard>>(holder.streamCardsData, listType)
                    streamCardsDataArray.addAll(list)
                    // The position stored in each wrapper comes from indexOf, which returns the
                    // first element equal to the card; it is the card's own index unless an
                    // earlier element compares equal to it under RichCard's equals.
                    streamCardsDataArray.forEach { it: RichCard ->
                        val view = createRichCardView(
                            LayoutInflater.from(holder.itemView.context),
                            it,
                            holder, position,
                            conversationId
                        )
                        // The RichCard argument selects the first constructor, which takes the
                        // card but keeps only the view, message id, position and type.
                        val cardWrapper = RichCardsViewWrapper(
                            view,
                            it,
                            holder.messageId,
                            streamCardsDataArray.indexOf(it),
                            streamCardType.RichCard
                        )
                        mPreviewRichCardsViews.add(cardWrapper)
                        streamCardsWrapper.add(cardWrapper)
                    }
                } else {
                    // These wrappers were taken from the set, and the set compares by identity, so
                    // adding them again leaves it unchanged.
                    mPreviewRichCardsViews.addAll(streamCardsWrapper)
                }
                // Sort key is RichCardsViewWrapper.position: rich cards use their list index from
                // 0, ad wrappers use the card count plus one, and the ask-others wrapper uses 99.
                // Example: two rich cards and an ask-others card sort as 0, 1, 99.
                if (streamCardsWrapper.size > 1) {
                    streamCardsWrapper.sortBy { it.position }
                }

                // The container is emptied before re-adding, so views from an earlier bind of a
                // recycled holder do not stay next to this message's cards.
                richCardsContainer.removeAllViews()
                // Every wrapper in this list was filtered by messageId above, so the test inside
                // the loop passes for all of them.
                streamCardsWrapper.forEach { it ->
                    Log.d(StreamListAdapter.TAG, "Position: ${it.position}")
                    if (it.messageId == holder.messageId) {
                        // Width 0 with weight 1 gives each card an equal share of the container's
                        // length along a horizontal layout. Margins are raw pixel values, set for
                        // the left, top and bottom sides.
                        val params = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                        params.apply {
                            gravity = Gravity.TOP
                            leftMargin = 32
                            topMargin = 32
                            bottomMargin = 32
                            topMargin = 32
                        }
                        // A view can have only one parent, and addView throws
                        // IllegalStateException for a view that still has one. A stored view may
                        // still sit in another holder's container, so it is detached first; when
                        // it has no parent or a parent of another type, the cast throws and the
                        // exception is ignored.
                        try {
                            (it.view.parent as LinearLayout).removeView(it.view)
                        } catch (ignored: Exception) {
                        }
                        // If the detach above did not happen, this add throws
                        // IllegalStateException; it is only printed, and that card is left out of
                        // this container.
                        try {
                            richCardsContainer.addView(it.view, params)
                        } catch (ignored: IllegalStateException) {
                            ignored.printStackTrace()
                        }
                        // The second value is the index in the sorted list for this bind, which
                        // handleVisibleViews uses to pick the card from the freshly parsed JSON.
                        // Views of any type collected above are entered here, not only rich cards.
                        mViewPositionMap[it.view] = Pair(position, streamCardsWrapper.indexOf(it))
                        mVisibilityTracker.apply {
                            // Requires a non-null tracker, which exists only when the adapter had
                            // an activity at construction; the !! throws otherwise.
                            this!!.addView(it.view, 80)
                        }
                    }
                }
            }
        }
    }

    // Builds the rich card view for one stream item: inflates the card layout and fills in its
    // thumbnail, title, content, footer, poll results and action buttons, wiring up the click
    // handlers and registering the view for live theme and background updates.
    private fun createRichCardView(
        inflater: LayoutInflater,
        richCard: RichCard,
        holder: StreamViewHolder,
        position: Int,
        conversationID: Long
    ): View {
        // The holder's item view is passed as parent only so the inflated root gets layout params
        // of the right type; attachToRoot is false, and streamCards attaches the card to the
        // container later.
        val view = inflater.inflate(R.layout.rcs_rich_card, holder.itemView as ViewGroup, false /* attachToRoot */)
        // View type 0 means a received message and any other type a sent one; this flag picks
        // every sent or received colour in the card.
        val isSent = adapter.getItemViewType(position) != 0

        // Both a null and an empty thumbnail link hide the image view; only a non-empty link
        // starts a load.
        if (richCard.linkThumbnail != null) {
            if (richCard.linkThumbnail.isNotEmpty()) {
                val nextView: ImageView = view.findViewById(R.id.link_thumbnail)
                // Data-only disk caching, a transparent placeholder while loading, a broken-image
                // icon on failure, then fit-center scaling followed by rounding of the top corners
                // only.
                val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(ColorDrawable(0))
                    .error(R.drawable.ic_broken_image_black_24dp)
                    .transform(
                        FitCenter(),
                        RoundedCornersTransformation(
                            holder.itemView.context,
                            20,
                            0,
                            RoundedCornersTransformation.CornerType.TOP
                        )
                    )
                // Glide.with throws IllegalArgumentException when started for an activity that is
                // already destroyed; the load is then skipped and the image keeps its current
                // drawable.
                try {
                    Glide.with(inflater.context)
                        .load(Uri.parse(richCard.linkThumbnail))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(nextView)
                } catch (e: IllegalArgumentException) {

                }
            } else
                view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
        }

        // Title, content and footer follow the same rule as the thumbnail: a null or empty value
        // hides its view instead of showing blank space.
        if (richCard.title != null) {
            if (richCard.title.isNotEmpty()) {
                val nextView: CATextView = view.findViewById(R.id.link_title)
                nextView.text = richCard.title
            } else
                view.findViewById<View>(R.id.link_title).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_title).visibility = View.GONE
        }

        if (richCard.content != null) {
            if (richCard.content.isNotEmpty()) {
                val nextView: CATextView = view.findViewById(R.id.link_content)
                // Jsoup.clean with the simple-text whitelist keeps only basic inline formatting
                // tags such as bold and italic and removes all other markup and attributes;
                // Html.fromHtml then renders what remains as styled text.
                nextView.text =
                    Html.fromHtml(Jsoup.clean(richCard.content, Whitelist.simpleText()))
            } else
                view.findViewById<View>(R.id.link_content).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_content).visibility = View.GONE
        }

        // The footer is the only part that carries click handlers; a card whose footer is null or
        // empty gets neither the footer click nor the card click set up inside this block.
        if (richCard.footer != null) {
            if (richCard.footer.isNotEmpty()) {
                // Captured for the click handlers below, which fall back to this raw footer when
                // footerUrlAction is unusable.
                val url: String? = richCard.footer
                // Without a separate footer URL the footer itself is treated as a URL and shown
                // through MessageUtils.parseUrl; if that throws MalformedURLException the raw
                // footer text is shown instead. With a footer URL set, the footer is shown as
                // plain text.
                if (richCard.footerUrlAction.isNullOrEmpty()) {
                    try {
                        view.findViewById<CATextView>(R.id.link_footer).text =
                            MessageUtils.parseUrl(richCard.footer)
                    } catch (e: MalformedURLException) {
                        view.findViewById<CATextView>(R.id.link_footer).text =
                            url
                        e.printStackTrace()
                    }
                } else {
                    view.findViewById<CATextView>(R.id.link_footer).text =
                        richCard.footer
                }

                // Append extraData for Google News
                if (richCard.richCardExtraData != null && richCard.richCardType.equals(
                        "google_news",
                        ignoreCase = true
                    )
                ) {
                    // Prepends the extra data and a space to whatever footer text was set above.
                    // Example: extra data "Sports" and footer text "Daily Post" give "Sports Daily
                    // Post".
                    view.findViewById<CATextView>(R.id.link_footer).text = String.format(
                        "%s %s",
                        richCard.richCardExtraData,
                        view.findViewById<CATextView>(R.id.link_footer).text.toString()
                    )
                }
                // The footer tap opens footerUrlAction when it is neither null, empty nor the
                // literal text "null" in any case, and the raw footer otherwise. If neither is
                // usable the handler returns before logging, so stream_card_clicked is logged only
                // after an activity was started.
                view.findViewById<CATextView>(R.id.link_footer)
                    .setOnClickListener {
                        val footerUrl =
                            if (richCard.footerUrlAction.isNullOrEmpty() || richCard.footerUrlAction.equals(
                                    "null",
                                    ignoreCase = true
                                )
                            )
                                url
                            else richCard.footerUrlAction
                        if (!footerUrl.isNullOrEmpty() && !footerUrl.equals("null", ignoreCase = true)) {
                            holder.itemView.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(footerUrl)
                                )
                            )
                        } else {
                            return@setOnClickListener
                        }
                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)

                    }
                // The card-wide click handler depends on the card type. A null type leaves the
                // card without a click handler.
                if (richCard.richCardType != null) {

                    if (richCard.richCardType.equals("stream_card_type", ignoreCase = true)) {
                        // Goes through the actions in order and, within each action, checks the
                        // web URL, then the number to call, then the number to message; the first
                        // non-empty target found is answered and the loop stops. Example: for
                        // actions [no targets, call only] the second action is answered. The click
                        // is logged even when no action had a target.
                        view.setOnClickListener {
                            for (actions in richCard.actions) {
                                val urlAction = actions.urlToWebAction
                                if (!urlAction.isNullOrEmpty()) {
                                    onCampaignAnswered(
                                        actions,
                                        POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                        richCard,
                                        holder
                                    )
                                    break
                                }
                                val numberToCallAction = actions.numberToCallAction
                                if (!numberToCallAction.isNullOrEmpty()) {
                                    onCampaignAnswered(
                                        actions,
                                        POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                        richCard,
                                        holder
                                    )
                                    break
                                }
                                val numberToMessageAction =
                                    actions.numberToMessageAction
                                if (!numberToMessageAction.isNullOrEmpty()) {
                                    onCampaignAnswered(
                                        actions,
                                        POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                        richCard,
                                        holder
                                    )
                                    break
                                }
                            }
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    } else if (richCard.richCardExtraData2 != null && richCard.richCardType.equals(
                            "poll_result_type",
                            ignoreCase = true
                        ) || richCard.richCardExtraData != null && richCard.richCardType.equals(
                            "poll_result_type_free_text",
                            ignoreCase = true
                        )
                    ) {
                        // && binds tighter than ||, so the condition above matches either
                        // poll_result_type with extraData2 present or poll_result_type_free_text
                        // with extraData present. The handler repeats that test to pick the JSON
                        // source for the PollItem opened in PollResultActivity.
                        view.setOnClickListener {
                            val localIntent =
                                Intent(
                                    holder.itemView.context,
                                    PollResultActivity::class.java
                                )
                            val pollItemData: PollItem
                            // A poll result card reads its PollItem from richCardExtraData2, while
                            // a free-text result reads it from richCardExtraData; the bar chart
                            // and free-text views further down use the opposite field of each
                            // pair.
                            if (richCard.richCardExtraData2 != null && richCard.richCardType.equals(
                                    "poll_result_type",
                                    ignoreCase = true
                                )
                            ) {
                                pollItemData = Gson().fromJson(
                                    richCard.richCardExtraData2,
                                    PollItem::class.java
                                )
                            } else if (richCard.richCardExtraData != null && richCard.richCardType.equals(
                                    "poll_result_type_free_text",
                                    ignoreCase = true
                                )
                            ) {
                                pollItemData = Gson().fromJson(
                                    richCard.richCardExtraData,
                                    PollItem::class.java
                                )
                            } else
                                return@setOnClickListener
                            localIntent.putExtra("poll_item", pollItemData)
                            holder.itemView.context.startActivity(localIntent)
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    } else {
                        // For other card types the card tap prefers footerUrlAction and falls back
                        // to the raw footer; the literal "null" in any case counts as absent for
                        // both, and the tap does nothing and logs nothing when neither is usable.
                        view.setOnClickListener {
                            if (!richCard.footerUrlAction.isNullOrEmpty() && richCard.footerUrlAction != null && !richCard.footerUrlAction.equals(
                                    "null",
                                    ignoreCase = true
                                )
                            ) {
                                holder.itemView.context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(richCard.footerUrlAction)
                                    )
                                )
                            } else if (!(url.isNullOrEmpty() || url.equals("null", ignoreCase = true))) {
                                holder.itemView.context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(url)
                                    )
                                )
                            } else {
                                return@setOnClickListener
                            }
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    }
                }

            } else
                view.findViewById<View>(R.id.link_footer).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.link_footer).visibility = View.GONE
        }

        // True when any of thumbnail, title or content is non-null, even if empty. It decides at
        // the end whether the whole card is shown; a card with all three null is built fully, with
        // actions, and then hidden.
        val campaignWithMedia = richCard.linkThumbnail != null || richCard.title != null ||
                richCard.content != null
        // Result bars are drawn from richCardExtraData parsed as QuestionsItem, not from the
        // PollItem used by the click handler above.
        if (richCard.richCardType != null && richCard.richCardType.equals(
                "poll_result_type",
                ignoreCase = true
            ) && richCard.richCardExtraData != null
        ) {
            val response = Gson().fromJson(
                richCard.richCardExtraData,
                QuestionsItem::class.java
            )

            // The parsed choices list is sorted in place; it belongs to this freshly parsed object
            // only, so nothing else sees the reordering.
            var questions: ArrayList<ChoicesItem> = response.choices
            // Most chosen answers first
            questions.sortWith(Comparator { first, second ->
                second.choicePercent.compareTo(first.choicePercent)
            })
            // Only the top three choices are shown; the rest are summed up as "Others"
            if (questions.size > 4) {
                // Applies only to more than four choices; with exactly four, all four are shown.
                // Example: six choices at 40, 20, 15, 10, 10 and 5 percent become 40, 20, 15 and
                // an Others bar of 25 percent, with the counts of the last three summed the same
                // way.
                val od = ArrayList(questions.subList(0, 3))
                val othersAnswer = ChoicesItem()
                othersAnswer.choiceText = "Others"
                for (j in 3 until questions.size) {
                    othersAnswer.choiceCount += questions[j].choiceCount
                    othersAnswer.choicePercent += questions[j].choicePercent
                }
                od.add(othersAnswer)

                questions = od
            }

            // One HorizontalBarChart per remaining choice, added to the action container in sorted
            // order, so the largest share is drawn first.
            for (choice in questions) {

                val padding =
                    holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
                val margin =
                    holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)

                val barChart = HorizontalBarChart(holder.itemView.context)

                val option = choice.choiceText
                val percent = choice.choicePercent
                // String.format uses the default locale, so the decimal separator follows the
                // device. Example: "Yes" at 42.46 percent shows as "Yes (42.5%)".
                barChart.setText(String.format("%s (%.1f%%)", option, percent))
                // The filled part uses a lightened bubble colour and the unfilled part a darkened
                // one, taken from the sent or received palette by isSent.
                barChart.setProgressColor(ColorUtils.lighten(
                    if (isSent)
                        ThemeManager.getSentBubbleColor()
                    else
                        ThemeManager.getReceivedBubbleColor()
                ))
                barChart.setUnfilledSectionColor(ColorUtils.darken(
                    if (isSent)
                        ThemeManager.getSentBubbleColor()
                    else
                        ThemeManager.getReceivedBubbleColor()
                ))
                barChart.setTextColor(
                    if (isSent)
                        ThemeManager.getTextOnColorPrimary()
                    else
                        ThemeManager.getTextOnBackgroundPrimary()
                )
                // toInt truncates, so 42.9 percent fills the bar to 42 while the label still shows
                // 42.9.
                barChart.setProgress(
                    percent.toInt())

                barChart.setPadding(padding, padding, padding, padding)

                // The action container is looked up again for every choice; all bars end up in the
                // same container below any views the layout already has there.
                val actionContainer =
                    view.findViewById<LinearLayout>(R.id.action_container)
                // Each bar spans the full width at a fixed 25dp height.
                val container = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Units.dpToPx(holder.itemView.context, 25),
                    1.0f
                )
                container.gravity = Gravity.START
                container.setMargins(margin, margin, margin, margin)
                actionContainer.addView(barChart, container)
            }
        }



        // The free-text branch comes before the actions branch in one if/else chain, so a
        // free-text result card shows only its text and never builds action rows, even when it has
        // actions.
        if (richCard.richCardType != null && richCard.richCardType.equals(
                "poll_result_type_free_text",
                ignoreCase = true
            ) && richCard.richCardExtraData2 != null
        ) {

            // The text comes from richCardExtraData2 and is shown as plain text without any HTML
            // handling.
            val extraData = richCard.richCardExtraData2

            val padding =
                holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
            val margin =
                holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)
            val freeTextView = CATextView(holder.itemView.context)

            freeTextView.text = extraData
            freeTextView.setPadding(padding, padding, padding, padding)
            freeTextView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            freeTextView.setTextColor(
                if (isSent)
                    ThemeManager.getTextOnColorPrimary()
                else
                    ThemeManager.getTextOnBackgroundPrimary()
            )

            val actionContainer =
                view.findViewById<LinearLayout>(R.id.action_container)
            val container = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
            )
            container.gravity = Gravity.START
            container.setMargins(margin, margin, margin, margin)
            actionContainer.addView(freeTextView, container)
        } else if (richCard.actions != null && !richCard.actions.isEmpty()) {
            // One slot per action, filled by index. indexOf returns the first equal element, so
            // when two actions compare equal, the later one writes into the earlier one's slot and
            // the row shows that view.
            val richCardActionText = arrayOfNulls<CATextView>(richCard.actions.size)
            // True as soon as any one action has a non-empty thumbnail link. Example: actions with
            // links [null, "", a link] give true, and then every action is laid out in the
            // thumbnail style, even those without a link.
            var hasThumbnail = false
            richCard.actions.forEach { action ->
                if (!hasThumbnail) {
                    hasThumbnail = action.thumbnailLink?.let { thumbnailLink ->
                        return@let thumbnailLink.isNotEmpty()
                    } ?: false
                }
            }

            val container: LinearLayout =
                view.findViewById(R.id.action_container)
            val padding =
                holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
            // Thumbnail layout: each action becomes a row of an image and a capitalised label,
            // with the icon or thumbnail chosen by the first non-empty target in the order web
            // URL, number to call, number to message, else the fallback row.
            if (hasThumbnail) {
                richCard.actions.forEach { action ->
                    if (!action.urlToWebAction.isNullOrEmpty()) {

                        // Height 0 with weight 1 splits the container's height equally among rows,
                        // assuming the container is a vertical LinearLayout.
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        // Upper-cases only the first character and keeps the rest. Example: "visit
                        // site" shows as "Visit site". textAction must hold at least one
                        // character, because substring(0, 1) throws on an empty string.
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        // Tapping the label records this action as answered and then opens its
                        // target through onCampaignAnswered.
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        // A thumbnail link on this action replaces the browser icon with a loaded
                        // image; without one the row shows the tinted browser icon and both icon
                        // and label answer the action.
                        val url = action.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            // override asks Glide to decode the image at 300 by 300 dp, while the
                            // view itself is laid out at 100 by 100 dp below.
                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            // The result of this chain is not reassigned; it takes effect because
                            // RequestOptions created by the constructor is not locked, so Glide
                            // changes the same instance and returns it.
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            // Tapping a thumbnail goes to RichCardImageClickListener and does not
                            // answer the campaign. In this row only the label answers the action.
                            img.setOnClickListener(RichCardImageClickListener(img, holder))
                            // In this web-URL row the label is added before the image, so the text
                            // sits on the left; the call, message and fallback rows below place
                            // the image first.
                            val p1 =
                                LinearLayout.LayoutParams(
                                    Units.dpToPx(holder.itemView.context, 100),
                                    Units.dpToPx(holder.itemView.context, 100)
                                )
                            val p2 =
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            rowView.addView(img, p1)
                            container.addView(rowView, parameter)
                        } else {
                            // Without a thumbnail both params wrap their content, so the icon
                            // keeps its drawable's own size.
                            val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)
                            img.setImageDrawable(
                                ContextCompat.getDrawable(
                                    holder.itemView.context,
                                    R.drawable.ic_browser_01
                                )
                            )
                            // mutate gives this image its own drawable state, so the colour filter
                            // does not tint other views that load the same icon resource.
                            img.drawable.mutate().setColorFilter(
                                if (isSent)
                                    ThemeManager.getTextOnColorPrimary()
                                else
                                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                            )
                            // Here the icon answers the action as well, unlike the thumbnail
                            // image, which goes to RichCardImageClickListener.
                            img.setOnClickListener {
                                onCampaignAnswered(
                                    action,
                                    POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                    richCard,
                                    holder
                                )
                            }
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    } else if (!action.numberToCallAction.isNullOrEmpty()) {

                        // Row for an action with a number to call: the same label setup as the web
                        // row, with the call icon when no thumbnail link exists.
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        // Unlike the web and message rows, the thumbnail in this call row is laid
                        // out with wrap_content instead of 100 by 100 dp, so its size follows the
                        // loaded image.
                        val url = action.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            img.setOnClickListener(RichCardImageClickListener(img, holder))
                            val p1 =
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val p2 =
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        } else {
                            val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)
                            img.setImageDrawable(
                                ContextCompat.getDrawable(
                                    holder.itemView.context,
                                    R.drawable.ic_call
                                )
                            )
                            img.drawable.mutate().setColorFilter(
                                if (isSent)
                                    ThemeManager.getTextOnColorPrimary()
                                else
                                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                            )
                            img.setOnClickListener {
                                onCampaignAnswered(
                                    action,
                                    POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                    richCard,
                                    holder
                                )
                            }
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    } else if (!action.numberToMessageAction.isNullOrEmpty()) {
                        // Row for an action with a number to message: same structure as the call
                        // row, with the chat icon when no thumbnail link exists.
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val url = action.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            img.setOnClickListener(RichCardImageClickListener(img, holder))
                            // The thumbnail is fixed at 100 by 100 dp and placed before the label.
                            val p1 =
                                LinearLayout.LayoutParams(
                                    Units.dpToPx(holder.itemView.context, 100),
                                    Units.dpToPx(holder.itemView.context, 100)
                                )
                            val p2 =
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        } else {
                            val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)
                            img.setImageDrawable(
                                ContextCompat.getDrawable(
                                    holder.itemView.context,
                                    R.drawable.ic_chat
                                )
                            )
                            img.drawable.mutate().setColorFilter(
                                if (isSent)
                                    ThemeManager.getTextOnColorPrimary()
                                else
                                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                            )
                            img.setOnClickListener {
                                onCampaignAnswered(
                                    action,
                                    POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                    richCard,
                                    holder
                                )
                            }
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    } else {
                        // Fallback row for an action with no web, call or message target; tapping
                        // the label still records an answered response through onCampaignAnswered.
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        // Unlike the other rows, this one upper-cases with the device locale, so
                        // the first letter can change differently by language; for example under
                        // Turkish a leading "i" becomes a dotted capital I.
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.getDefault()),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val url = action.thumbnailLink
                        if ((url?.length ?: 0) > 0) {
                            val img = AppCompatImageView(holder.itemView.context)
                            img.setPadding(padding, padding, padding, padding)

                            val thumbnailOption = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .override(
                                    Units.dpToPx(holder.itemView.context, 300),
                                    Units.dpToPx(holder.itemView.context, 300)
                                )
                                .placeholder(ColorDrawable(0))
                            thumbnailOption
                                .error(R.drawable.ic_broken_image_black_24dp)
                                .transform(
                                    FitCenter(),
                                    RoundedCornersTransformation(
                                        holder.itemView.context,
                                        10,
                                        0
                                    )
                                )
                            try {
                                Glide.with(holder.itemView.context)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(thumbnailOption)
                                    .into(img)
                            } catch (e: IllegalArgumentException) {

                            }
                            img.setOnClickListener(RichCardImageClickListener(img, holder))
                            val p1 =
                                LinearLayout.LayoutParams(
                                    Units.dpToPx(holder.itemView.context, 100),
                                    Units.dpToPx(holder.itemView.context, 100)
                                )
                            val p2 =
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            rowView.addView(img, p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        } else {
                            val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            p1.gravity = Gravity.CENTER
                            p2.gravity = Gravity.CENTER
                            // Without a thumbnail this row gets an empty image view, which keeps
                            // the label in the same horizontal slot as in rows that have an icon.
                            rowView.addView(AppCompatImageView(holder.itemView.context), p1)
                            rowView.addView(
                                richCardActionText[richCard.actions.indexOf(action)],
                                p2
                            )
                            container.addView(rowView, parameter)
                        }
                    }
                }

                // Unless the card shows choices only, the rows "none of the above", skip and, for
                // logged-in users, share are appended after the action rows. All three pass the
                // first action, so richCard.actions must be non-empty, which the enclosing branch
                // ensures.
                if (!richCard.isShowChoicesOnly) {

                    val container2Parameter =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                    container2Parameter.gravity = Gravity.CENTER


                    // container1P1 and container1P2 are shared: the same params objects are used
                    // for the none-of-the-above row here and the share row further down.
                    val container1P1 =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    val container1P2 =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    container1P1.gravity = Gravity.CENTER
                    container1P2.gravity = Gravity.CENTER


                    // The row is added to the container before its children, which is allowed; it
                    // is shown with them once they are added below.
                    val container2 =
                        LinearLayout(holder.itemView.context)
                    container2.orientation = LinearLayout.HORIZONTAL
                    container2.gravity = Gravity.CENTER
                    container2.id =
                        View.generateViewId()
                    container.addView(container2, container2Parameter)


                    //Capture All
                    val captureAll = CATextView(holder.itemView.context)
                    captureAll.type = 2
                    captureAll.setText(R.string.non_above)
                    captureAll.gravity = Gravity.CENTER
                    captureAll.setPadding(padding, padding, padding, padding)
                    captureAll.isFocusable = true
                    captureAll.isClickable = true
                    captureAll.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // A custom response opens a dialog for free text through takeCustomResponse;
                    // the first action is passed only for its poll and question ids.
                    captureAll.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.CUSTOM,
                            richCard,
                            holder
                        )
                    }
                    container2.addView(captureAll, container1P2)
                    // An empty image view after the label, matching the image slot used by the
                    // other rows.
                    container2.addView(
                        AppCompatImageView(
                            holder.itemView.context
                        ), container1P1
                    )

                    //Skip
                    val container3Parameter =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                    container3Parameter.gravity =
                        Gravity.CENTER


                    val container3P1 =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    val container3P2 =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    container3P1.gravity = Gravity.CENTER
                    container3P2.gravity = Gravity.CENTER


                    val container3 =
                        LinearLayout(holder.itemView.context)
                    container3.orientation =
                        LinearLayout.HORIZONTAL
                    container3.gravity = Gravity.CENTER
                    container3.id =
                        View.generateViewId()

                    val skip = CATextView(holder.itemView.context)
                    skip.type = 2
                    skip.setText(R.string.skip_mei_message)
                    skip.gravity = 4
                    skip.setPadding(padding, padding, padding, padding)
                    skip.isFocusable = true
                    skip.isClickable = true
                    skip.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // Skipping records a skipped status for the first action's question and posts
                    // the poll's answers, but opens no target.
                    skip.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.SKIPPED,
                            richCard,
                            holder
                        )
                    }
                    container3.addView(skip, container3P2)
                    container3.addView(
                        AppCompatImageView(
                            holder.itemView.context
                        ), container3P1
                    )
                    container.addView(container3, container3Parameter)


                    //Share

                    if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        // The share row exists only for logged-in users. Its icon and label both
                        // send a SHARED response for the first action together with
                        // conversationID, so the referral message can be addressed to this
                        // conversation.
                        val container4 =
                            LinearLayout(holder.itemView.context)
                        container4.orientation =
                            LinearLayout.HORIZONTAL
                        container4.gravity = Gravity.CENTER
                        container4.id =
                            View.generateViewId()


                        val share = CATextView(holder.itemView.context)
                        share.type = 2
                        share.text =
                            holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                        share.gravity = 4
                        share.setPadding(padding, padding, padding, padding)
                        share.isFocusable = true
                        share.isClickable = true
                        share.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        share.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        val imageView = AppCompatImageView(holder.itemView.context)
                        imageView.setPadding(padding, padding, padding, padding)
                        imageView.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_share
                            )
                        )
                        imageView.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        // A SHARED response with an action also records that action's choice as
                        // answered before the referral share.
                        imageView.setOnClickListener {
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        share.setOnClickListener {
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        container4.addView(imageView, container1P1)
                        container4.addView(share, container1P2)
                        // container2Parameter is the same object used for the none-of-the-above
                        // row above, so both rows get identical weight and gravity.
                        container.addView(container4, container2Parameter)
                    }
                }

            } else {
                // Layout without thumbnails: icon first, then label, with the browser, call or
                // chat icon chosen by the first non-empty target; actions with no target get a
                // bare label placed directly in the container.
                richCard.actions.forEach { action ->
                    if (!action.urlToWebAction.isNullOrEmpty()) {
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        p1.gravity = Gravity.CENTER
                        p2.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        // The icon answers the action just as the label does, so either view can
                        // be tapped.
                        val img = AppCompatImageView(holder.itemView.context)
                        img.setPadding(padding, padding, padding, padding)
                        img.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_browser_01
                            )
                        )
                        img.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        img.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        rowView.addView(img, p1)
                        rowView.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            p2
                        )
                        container.addView(rowView, parameter)
                    } else if (!action.numberToCallAction.isNullOrEmpty()) {
                        // Call action in the no-thumbnail layout: call icon and label, both
                        // answering the action.
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        p1.gravity = Gravity.CENTER
                        p2.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val img = AppCompatImageView(holder.itemView.context)
                        img.setPadding(padding, padding, padding, padding)
                        img.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_call
                            )
                        )
                        img.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        img.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        rowView.addView(img, p1)
                        rowView.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            p2
                        )
                        container.addView(rowView, parameter)
                    } else if (!action.numberToMessageAction.isNullOrEmpty()) {
                        // Message action in the no-thumbnail layout: chat icon and label, both
                        // answering the action.
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        p1.gravity = Gravity.CENTER
                        p2.gravity = Gravity.CENTER

                        val rowView = LinearLayout(holder.itemView.context)
                        rowView.orientation = LinearLayout.HORIZONTAL
                        rowView.gravity = Gravity.CENTER
                        rowView.id = View.generateViewId()

                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        val img = AppCompatImageView(holder.itemView.context)
                        img.setPadding(padding, padding, padding, padding)
                        img.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_chat
                            )
                        )
                        img.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        img.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        rowView.addView(img, p1)
                        rowView.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            p2
                        )
                        container.addView(rowView, parameter)
                    } else {
                        // An action with no target gets no row wrapper; its label is added
                        // straight to the container.
                        richCardActionText[richCard.actions.indexOf(action)] =
                            CATextView(holder.itemView.context)
                        richCardActionText[richCard.actions.indexOf(action)]?.text =
                            String.format(
                                "%s%s",
                                action.textAction.substring(0, 1)
                                    .uppercase(Locale.ROOT),
                                action.textAction.substring(1)
                            )
                        richCardActionText[richCard.actions.indexOf(action)]?.type = 2
                        richCardActionText[richCard.actions.indexOf(action)]?.gravity =
                            Gravity.CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setPadding(
                            padding,
                            padding,
                            padding,
                            padding
                        )
                        richCardActionText[richCard.actions.indexOf(action)]?.isFocusable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.isClickable =
                            true
                        richCardActionText[richCard.actions.indexOf(action)]?.textAlignment =
                            View.TEXT_ALIGNMENT_CENTER
                        richCardActionText[richCard.actions.indexOf(action)]?.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        richCardActionText[richCard.actions.indexOf(action)]?.setOnClickListener {
                            onCampaignAnswered(
                                action,
                                POLL_RESPONSE_STATUS_TYPE.ANSWERED,
                                richCard,
                                holder
                            )
                        }
                        // The same height-0, weight-1 params as the rows, so a bare label takes an
                        // equal share of the container's height.
                        val parameter =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                        parameter.gravity = Gravity.CENTER
                        container.addView(
                            richCardActionText[richCard.actions.indexOf(action)],
                            parameter
                        )
                    }
                }

                // Same extra rows as in the thumbnail layout, but here none-of-the-above and skip
                // are added directly to the container rather than inside row layouts, and they get
                // the sent or received text colour.
                if (!richCard.isShowChoicesOnly) {
                    //Capture All
                    val captureAll = CATextView(holder.itemView.context)
                    captureAll.type = 2
                    captureAll.setText(R.string.non_above)
                    captureAll.gravity = 4
                    captureAll.setPadding(padding, padding, padding, padding)
                    captureAll.isFocusable = true
                    captureAll.isClickable = true
                    captureAll.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // As in the thumbnail layout, a custom answer is collected through the dialog
                    // in takeCustomResponse before anything is stored.
                    captureAll.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.CUSTOM,
                            richCard,
                            holder
                        )
                    }
                    captureAll.setTextColor(
                        if (isSent)
                            ThemeManager.getTextOnColorPrimary()
                        else
                            ThemeManager.getTextOnBackgroundPrimary()
                    )
                    val parameter =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                    parameter.gravity = Gravity.CENTER
                    // The same parameter object is reused for the skip and share views below, so
                    // all three share weight and gravity settings.
                    container.addView(captureAll, parameter)

                    //Skip
                    val skip = CATextView(holder.itemView.context)
                    skip.type = 2
                    skip.setText(R.string.skip_mei_message)
                    skip.gravity = 4
                    skip.setPadding(padding, padding, padding, padding)
                    skip.isFocusable = true
                    skip.isClickable = true
                    skip.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    skip.setOnClickListener {
                        onCampaignAnswered(
                            richCard.actions[0],
                            POLL_RESPONSE_STATUS_TYPE.SKIPPED,
                            richCard,
                            holder
                        )
                    }
                    skip.setTextColor(
                        if (isSent)
                            ThemeManager.getTextOnColorPrimary()
                        else
                            ThemeManager.getTextOnBackgroundPrimary()
                    )
                    container.addView(skip, parameter)

                    // These params are used only by the share row's icon and label.
                    val p1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    val p2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    p1.gravity = Gravity.CENTER
                    p2.gravity = Gravity.CENTER

                    //Share
                    if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        // Built only for logged-in users, as in the thumbnail layout; both icon
                        // and label send a SHARED response with conversationID.
                        val shareRow =
                            LinearLayout(holder.itemView.context)
                        shareRow.orientation = LinearLayout.HORIZONTAL
                        shareRow.gravity = Gravity.CENTER
                        shareRow.id =
                            View.generateViewId()

                        val share = CATextView(holder.itemView.context)
                        share.type = 2
                        share.text =
                            holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                        share.gravity = 4
                        share.setPadding(padding, padding, padding, padding)
                        share.isFocusable = true
                        share.isClickable = true
                        share.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        share.setTextColor(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary()
                        )

                        val imageView = AppCompatImageView(holder.itemView.context)
                        imageView.setPadding(padding, padding, padding, padding)
                        imageView.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.itemView.context,
                                R.drawable.ic_share
                            )
                        )
                        imageView.drawable.mutate().setColorFilter(
                            if (isSent)
                                ThemeManager.getTextOnColorPrimary()
                            else
                                ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                        )
                        imageView.setOnClickListener {
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        share.setOnClickListener {
                            onCampaignAnswered(
                                richCard.actions[0],
                                POLL_RESPONSE_STATUS_TYPE.SHARED,
                                richCard,
                                holder,
                                conversationID
                            )
                        }
                        shareRow.addView(imageView, p1)
                        shareRow.addView(share, p2)
                        container.addView(shareRow, parameter)
                    }
                }
            }
        } else {
            // Reached when the card is neither a free-text result nor has actions. Logged-in users
            // get only a share row, and with no action at hand the share passes null, so no answer
            // is recorded and only the referral share runs.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                val container2Parameter =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                container2Parameter.gravity = Gravity.CENTER

                val container1P1 =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val container1P2 =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                container1P1.gravity = Gravity.CENTER
                container1P2.gravity = Gravity.CENTER


                // The container and padding are looked up here because the variables of the
                // actions branch are out of scope in this branch.
                val container =
                    view.findViewById<LinearLayout>(R.id.action_container)
                val padding =
                    holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)


                val container2 =
                    LinearLayout(holder.itemView.context)
                container2.orientation = LinearLayout.HORIZONTAL
                container2.gravity = Gravity.CENTER
                container2.id =
                    View.generateViewId()

                val share = CATextView(holder.itemView.context)
                share.type = 2
                share.text =
                    holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                share.gravity = 4
                share.setPadding(padding, padding, padding, padding)
                share.isFocusable = true
                share.isClickable = true
                share.textAlignment = View.TEXT_ALIGNMENT_CENTER
                share.setTextColor(
                    if (isSent)
                        ThemeManager.getTextOnColorPrimary()
                    else
                        ThemeManager.getTextOnBackgroundPrimary()
                )

                val imageView = AppCompatImageView(holder.itemView.context)
                imageView.setPadding(padding, padding, padding, padding)
                imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.itemView.context,
                        R.drawable.ic_share
                    )
                )
                imageView.drawable.mutate().setColorFilter(
                    if (isSent)
                        ThemeManager.getTextOnColorPrimary()
                    else
                        ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP
                )
                imageView.setOnClickListener {
                    onCampaignAnswered(
                        null,
                        POLL_RESPONSE_STATUS_TYPE.SHARED,
                        richCard,
                        holder,
                        conversationID
                    )
                }
                share.setOnClickListener {
                    onCampaignAnswered(
                        null,
                        POLL_RESPONSE_STATUS_TYPE.SHARED,
                        richCard,
                        holder,
                        conversationID
                    )
                }
                container2.addView(imageView, container1P1)
                container2.addView(share, container1P2)
                container.addView(container2, container2Parameter)
            }
        }

        // Set after all rows are built, so a card with no thumbnail, title or content is fully
        // constructed but hidden.
        view.visibility = if (campaignWithMedia) View.VISIBLE else View.GONE

        // Both refreshers are registered against the holder's item view but act on this card view
        // with the isSent value fixed now. Each call of this method registers a new pair.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND,
            holder.itemView,
            RichCardBubbleRefresher(view, isSent)
        )
        LiveViewManager.registerView(
            CAPreference.THEME,
            holder.itemView,
            RichCardLinkTextRefresher(view, isSent)
        )

        return view
    }

    /**
     * Places a Google Mobile Ads native ad as one more card of the holder's message. The ad view
     * is populated first and only placed when the message already has wrappers. Any earlier
     * GoogleAd wrapper for this message is dropped from the list and the shared set, a new one is
     * added after the existing cards, and the container is rebuilt in position order. Ad views are
     * not entered in mViewPositionMap or the VisibilityTracker here.
     */
    fun bindAdMobNativeAd(holder: StreamViewHolder, unifiedNativeAd: UnifiedNativeAd?, position: Int) {
        // Inflated without a parent, so the layout's root params are not applied; the add below
        // supplies its own params.
        val adView = LayoutInflater.from(holder.itemView.context).inflate(R.layout.ad_unified, null) as CircularRevealCardView

        // Runs before the early return, so a message without cards still gets a populated ad view
        // that is then never placed.
        populateUnifiedNativeAdView(unifiedNativeAd, adView, holder, position)

        // Check the number of Rich Cards On the Post
        val previewCardsForPost = ArrayList<RichCardsViewWrapper>()
        for (cards in mPreviewRichCardsViews) {
            if (cards.messageId == holder.messageId) {
                previewCardsForPost.add(cards)
            }
        }

        // No wrappers means streamCards has not placed cards for this message, so the ad is not
        // shown at all.
        if (previewCardsForPost.isEmpty()) return

        val unmodifiedPreviewCards = ArrayList(previewCardsForPost)

        // Removing earlier GoogleAd wrappers from both the local list and the shared set keeps at
        // most one ad per message no matter how often this is called.
        for (card in previewCardsForPost) {
            if (card.type === streamCardType.GoogleAd) {
                unmodifiedPreviewCards.remove(card)
                mPreviewRichCardsViews.remove(card)
            }
        }

        val nextCardsForPost = ArrayList(unmodifiedPreviewCards)
        // Position is the count of remaining cards plus one. Example: two rich cards at positions
        // 0 and 1 give the ad position 3, which sorts after them, and an ask-others card at 99
        // still sorts after the ad.
        val newWrapper = RichCardsViewWrapper(adView, adView, holder.messageId, nextCardsForPost.size + 1, streamCardType.GoogleAd)
        nextCardsForPost.add(newWrapper)
        mPreviewRichCardsViews.add(newWrapper)

        // order cards by position
        if (nextCardsForPost.size > 1) {
            nextCardsForPost.sortBy { it.position }
        }

        // Clearing first means the container ends up holding exactly the sorted list below, and a
        // stale ad view from an earlier call is detached.
        holder._richCardsContainer?.removeAllViews()

            for (cards in nextCardsForPost) {
                Log.d(StreamListAdapter.TAG, "Position: " + cards.position)
                if (cards.messageId == holder.messageId) {
                    // Same layout as in streamCards: equal weight and pixel margins on the left,
                    // top and bottom.
                    val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    lp.gravity = Gravity.TOP
                    lp.leftMargin = 32
                    lp.topMargin = 32
                    lp.bottomMargin = 32
                    lp.topMargin = 32

                    // Detaches a view that still sits in another LinearLayout; for a view with no
                    // parent the cast throws and that exception is ignored.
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

    /**
     * Adds the ask-others card after a message's cards. The set is checked before anything is
     * built, so nothing is inflated for a message without wrappers. Any earlier CreatePost wrapper
     * for the message is removed from the list and the set, a new view is built, and the container
     * is rebuilt in position order.
     */
    fun bindAskOthersRichCard(holder: StreamViewHolder, position: Int) {
        val previewCardsForPost = ArrayList<RichCardsViewWrapper>()
        for (cards in mPreviewRichCardsViews) {
            if (cards.messageId == holder.messageId) {
                previewCardsForPost.add(cards)
            }
        }
        if (previewCardsForPost.isEmpty()) return
        val unmodifiedPreviewCards = ArrayList(previewCardsForPost)

        // At most one CreatePost wrapper per message remains, because each call removes the
        // previous one before adding its own.
        for (card in previewCardsForPost) {
            if (card.type === streamCardType.CreatePost) {
                unmodifiedPreviewCards.remove(card)
                mPreviewRichCardsViews.remove(card)
            }
        }
        val nextCardsForPost = ArrayList(unmodifiedPreviewCards)
        // Each call builds a new view, which also registers a new pair of live refreshers in
        // createAskOthersCardView.
        val view = createAskOthersCardView(holder, position)
        // Position 99 puts the card after all rich cards with indexes below 99 and after an ad
        // wrapper, whose position is the card count plus one.
        val newWrapper = RichCardsViewWrapper(view, view, holder.messageId, 99, streamCardType.CreatePost)
        nextCardsForPost.add(newWrapper)
        mPreviewRichCardsViews.add(newWrapper)

        // order cards by position
        if (nextCardsForPost.size > 1) {
            nextCardsForPost.sortBy { it.position }
        }

        // The container is rebuilt from the sorted list, so the new ask-others view replaces the
        // one from any earlier call.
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

    // Handles a stream card's response: records the answer, then runs the action the user chose.
    private fun onCampaignAnswered(richCardsActions: RichCardsActions?, responseStatusType: CrushhConstants.POLL_RESPONSE_STATUS_TYPE, richCard: RichCard, holder: StreamViewHolder, conversationId: Long = -1L) {
        // Request parameters for the poll response post. poll_id is added only when an action
        // exists; both user ids are always added, read from preferences at the moment of the tap.
        val params = RequestParams()

        if (richCardsActions != null) {
            params.put("poll_id", richCardsActions.pollId)
        }
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        val answers: Answers
        // ANSWERED, SKIPPED and SHARED with an action each store an answer, write all stored
        // answers of the poll to a JSON file and post it. CUSTOM defers all of that to the dialog,
        // and SHARED also starts the referral share. Other status values do nothing.
        when (responseStatusType) {
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED -> {
                answers = Answers()
                // ANSWERED requires a non-null action; every ANSWERED call in this class passes
                // one.
                answers.setChoice_id(richCardsActions!!.choiceId)
                answers.questionId = richCardsActions.questionId
                answers.answerOrder = richCardsActions.questionOrder
                answers.setStatus("answered")
                // The answer is stored before the target is opened, so it is in the database when
                // the JSON file is built below, whether or not the target activity starts.
                PollsDBHelper.getInstance(holder.itemView.context).add(richCardsActions.pollId, answers)
                var intent: Intent? = null
                // Only the first non-empty target is opened, checked in the order web URL, number
                // to call, number to message; each target logs its own action name with
                // stream_card_responded.
                if (!richCardsActions.urlToWebAction.isNullOrEmpty()) {
                    if (holder.itemView.context != null) {
                        val url = if (richCardsActions.urlToWebAction!!.contains("http"))
                            richCardsActions.urlToWebAction
                        else
                            "http://" + richCardsActions.urlToWebAction
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        holder.itemView.context.startActivity(intent)

                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("action", "url_to_web")
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                    }

                } else if (!richCardsActions.numberToCallAction.isNullOrEmpty()) {
                    if (holder.itemView.context != null) {
                        // ACTION_CALL places the call directly rather than opening the dialer, and
                        // starting it needs the CALL_PHONE permission to be granted.
                        intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:" + richCardsActions.numberToCallAction)
                        holder.itemView.context.startActivity(intent)

                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("action", "number_to_call")
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                    }

                } else if (!richCardsActions.numberToMessageAction.isNullOrEmpty()) {
                    if (holder.itemView.context != null) {
                        // Finds or creates the message thread for that number and opens it through
                        // launchLegacy; the item view's context has to be a CACompatActivity for
                        // the cast.
                        val threadId = Utils.getOrCreateThreadId(holder.itemView.context, richCardsActions.numberToMessageAction)
                        MessageListActivity.launchLegacy(holder.itemView.context as CACompatActivity, threadId, -1L, null, true, null, false, false, -1L, "")

                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("action", "number_to_message")
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                    }
                }

                // Builds the upload from every stored answer of this poll, not only the one just
                // given; the list is sorted in place before it is written to a file.
                val file = PollView.constructFileName()
                val poll = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(richCardsActions.pollId)
                if (poll != null) {
                    poll.sort()
                    val answerfile = PollView.saveToLocalMemory(holder.itemView.context, poll, file)
                    try {
                        // On FileNotFoundException the file is not attached, but the post below
                        // still goes out with the other parameters.
                        params.put("json_file", answerfile, ContentType.APPLICATION_JSON.toString())
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                    // The post happens only when the database returned answers for the poll; with
                    // null nothing is sent.
                    postResponse(params, richCardsActions, holder)
                }
            }

            // A skip stores choice id -1 with status skipped and posts the poll's answers like an
            // answer would, but opens no target and logs no analytics event.
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED -> {
                answers = Answers()
                answers.setChoice_id(-1L)
                answers.questionId = richCardsActions!!.questionId
                answers.answerOrder = richCardsActions.questionOrder
                answers.setStatus("skipped")
                PollsDBHelper.getInstance(holder.itemView.context).add(richCardsActions.pollId, answers)
                val file = PollView.constructFileName()
                val poll = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(richCardsActions.pollId)
                if (poll != null) {
                    poll.sort()
                    val answerfile = PollView.saveToLocalMemory(holder.itemView.context, poll, file)
                    try {
                        params.put("json_file", answerfile, ContentType.APPLICATION_JSON.toString())
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                    postResponse(params, richCardsActions, holder)
                }
            }
            // A custom response starts with choice id -1 and no status; the status and typed text
            // are set only when the dialog is submitted, so cancelling stores nothing.
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM -> {
                answers = Answers()
                answers.setChoice_id(-1L)
                answers.questionId = richCardsActions!!.questionId
                answers.answerOrder = richCardsActions.questionOrder
                takeCustomResponse(params, richCardsActions, answers, holder)
            }

            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED -> {
                // SHARED also accepts null actions: recording is skipped, but the referral share
                // below still runs.
                if (richCardsActions != null) {
                    // With an action, sharing also records that action's choice as answered. The
                    // share rows pass the first action, so sharing records the first choice of the
                    // card.
                    answers = Answers()
                    answers.setChoice_id(richCardsActions.choiceId)
                    answers.questionId = richCardsActions.questionId
                    answers.answerOrder = richCardsActions.questionOrder
                    answers.setStatus("answered")
                    PollsDBHelper.getInstance(holder.itemView.context).add(richCardsActions.pollId, answers)
                    val file = PollView.constructFileName()
                    val poll = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(richCardsActions.pollId)
                    if (poll != null) {
                        poll.sort()
                        val answerfile = PollView.saveToLocalMemory(holder.itemView.context, poll, file)
                        try {
                            params.put("json_file", answerfile, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(params, richCardsActions, holder)
                    }
                }

                // Build a referral link and share the card through a new message
                val buo = BranchUniversalObject()
                        .setCanonicalIdentifier("com.zenrilor.messaging.Referrals")
                        .setTitle(holder.itemView.context.getString(R.string.referral))
                        .setContentDescription(holder.itemView.context.getString(R.string.referring_a_friend))

                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)

                // The control parameters end up in the link data; custom_random is the current
                // time in milliseconds, so each generated link differs in at least that value.
                var linkProperties: LinkProperties? = LinkProperties()

                linkProperties = linkProperties!!
                        .setChannel("mei_app")
                        .setFeature("referring")
                        .setCampaign("branch_refer_friend")
                        .setStage("new user")
                        .addControlParameter("play_store_url", holder.itemView.context.getString(R.string.play_base_url))
                        .addControlParameter("hash_user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
                        .addControlParameter("custom_random", Calendar.getInstance().timeInMillis.toString())
                // generateShortUrl reports back through this callback with either a URL or an
                // error. Both branches build the same message text and open CreateMessageActivity
                // the same way, so the share goes ahead even when link creation fails.
                buo.generateShortUrl(holder.itemView.context, linkProperties)
                { url, error ->
                    val i = Intent(holder.itemView.context, CreateMessageActivity::class.java)

                    // The generated URL is written only to the log here; the message text below is
                    // built from the card's own fields.
                    if (error == null) {
                        Log.i("BRANCH SDK", "got my Branch link to share: $url")

                        var BRANCH_GOOGLE_URL = ""
                        if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            BRANCH_GOOGLE_URL = holder.itemView.context.getString(R.string.play_base_url)
                        }

                        var message = ""

                        val title = richCard.title
                        val content = Jsoup.clean(richCard.content, Whitelist.simpleText())
                        val footer = richCard.footer
                        // Two fixed query strings are removed from the footer URL before sharing;
                        // a null footerUrlAction becomes an empty line.
                        val footerUrlAction = (richCard.footerUrlAction ?: "").replace("?utm_source=exampleapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "")
                                .replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "")

                        // The message has title, a blank line, cleaned content, a blank line,
                        // footer, then the footer URL. trimIndent removes the indentation common
                        // to all lines, including lines that come from the interpolated values.
                        message = """
                            $title
                            
                            $content
                            
                            $footer
                            $footerUrlAction
                            """.trimIndent()

                        // CreateMessageActivity receives the body, a shared flag and the reward,
                        // plus the recipient numbers when a conversation id was given and the
                        // conversation still exists.
                        i.putExtra("sms_body", message)
                        i.putExtra("is_shared", true)
                        // -1 is the default used by every caller that has no conversation, so only
                        // share taps made from a card pass a real id.
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            if (conversation != null) {
                                i.putExtra("sms_recipient", conversation.phoneNumbers)
                            }
                        }
                        i.putExtra("sharing_reward", richCard.sharingReward)

                        // The activity holding this list is finished right after the new screen
                        // starts, so going back does not return to it.
                        holder.itemView.context.startActivity(i)
                        if (adapter.activity != null)
                            adapter.activity!!.finish()

                        // Called after finish, which replaces the default exit animation with a
                        // fade.
                        if (adapter.activity != null)
                            adapter.activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        var BRANCH_GOOGLE_URL = ""

                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val user_id = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                            BRANCH_GOOGLE_URL = holder.itemView.context.getString(R.string.play_base_url) + "&referrer=" + user_id
                        } else {
                            BRANCH_GOOGLE_URL = holder.itemView.context.getString(R.string.play_base_url)
                        }

                        var message = ""

                        val title = richCard.title
                        val content = Jsoup.clean(richCard.content, Whitelist.simpleText())
                        val footer = richCard.footer
                        val footerUrlAction = (richCard.footerUrlAction ?: "").replace("?utm_source=exampleapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "")
                                .replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "")

                        message = """
                            $title
                            
                            $content
                            
                            $footer
                            $footerUrlAction
                            """.trimIndent()
                        // Same extras as in the success branch, so the created message looks the
                        // same whichever way the link request ended.
                        i.putExtra("sms_body", message)
                        i.putExtra("is_shared", true)
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            if (conversation != null) {
                                i.putExtra("sms_recipient", conversation.phoneNumbers)
                            }
                        }

                        i.putExtra("sharing_reward", richCard.sharingReward)

                        holder.itemView.context.startActivity(i)

                        if (adapter.activity != null)
                            adapter.activity!!.finish()

                        if (adapter.activity != null)
                            adapter.activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                    }
                }

                // This "shared" event is logged on every SHARED response, even with null actions,
                // and does not wait for the link callback.
                val bundle = Bundle()
                // Logged as soon as the link request is started, without waiting for the callback,
                // and the reward is sent as text.
                bundle.putInt("value", 1)
                bundle.putString("title", richCard.title)
                bundle.putString("url", richCard.footer)
                bundle.putString("action", "shared")
                bundle.putString("reward", richCard.sharingReward.toString())
                bundle.putString("type", richCard.richCardType)
                mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
            }

            else -> {
            }
        }
    }

    /**
     * Asks the user for a free-text answer in a dialog that cannot be dismissed by back or outside
     * taps. Submitting stores the answer, writes all the poll's answers to a JSON file and posts
     * them, then closes the dialog; an empty entry shows an error and keeps the dialog open.
     */
    private fun takeCustomResponse(requestParams: RequestParams,
                                   poll: RichCardsActions?,
                                   answer: Answers,
                                   holder: StreamViewHolder) {
        // The item view's context must be a CACompatActivity; the cast throws otherwise.
        val caDialog = CADialog()
        caDialog.context = holder.itemView.context as CACompatActivity
        caDialog.title = holder.itemView.context.getString(R.string.your_answer)
        val view = LayoutInflater.from(holder.itemView.context).inflate(R.layout.view_edittext, null)
        val editText: MAEmojiEditText = view.findViewById(R.id.edit_text)
        caDialog.customView = view
        caDialog.isCancelable = false
        // The cancel listener only hides the keyboard; the answer built so far is never stored.
        caDialog.setNegativeButton(R.string.cancel,
                TakeCustomResponseCancelListener(holder, editText))
        caDialog.setPositiveButton(R.string.lbl_submit, View.OnClickListener {
            // Strip leading and trailing spaces and control characters
            val string = editText.text.toString().trim { it <= ' ' }
            // Example: "  yes \n" becomes "yes"; input of only spaces or line breaks becomes empty
            // and is rejected here.
            if (TextUtils.isEmpty(string)) {
                CrushhUtils.showError(holder.itemView.context, it,
                        holder.itemView.context.getString(R.string.eneter_valid_response))
                return@OnClickListener
            }
            KeyboardUtils.hide(holder.itemView.context, editText)
            answer.setStatus("answered")
            answer.setAnswer_text(string)
            // poll must be non-null; CUSTOM responses always pass the first action of a card, so
            // it is set for every call from this class.
            PollsDBHelper.getInstance(holder.itemView.context).add(poll!!.pollId, answer)

            val fileName: String = PollView.constructFileName()
            val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(poll.pollId)
            // Sorts the stored answers in place before they are written, as the other paths do
            // with sort().
            Collections.sort(answers)
            val jsonFile: File = PollView.saveToLocalMemory(holder.itemView.context, answers!!, fileName)
            try {
                requestParams.put("json_file", jsonFile, ContentType.APPLICATION_JSON.toString())
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            // The request params already carry the poll id and user ids from onCampaignAnswered;
            // only the JSON file is added here.
            postResponse(requestParams, poll, holder)

            // Reached only after a non-empty answer was stored and posted; the dialog stays open
            // for an empty one.
            caDialog.dismiss()
        })
        caDialog.show()
    }

    /**
     * Keeps the holder and edit text so the keyboard can be hidden from the dialog's cancel
     * button.
     */
    private class TakeCustomResponseCancelListener internal constructor(private val holder: StreamViewHolder,
                                                                        private val editText: MAEmojiEditText) : View.OnClickListener {

        override fun onClick(v: View) {
            KeyboardUtils.hide(holder.itemView.context, editText)
        }
    }

    /**
     * Sends the response as a POST to the poll response URL with the shared async client. The poll
     * is required; !! throws for null, and it is handed to the callback so the right poll can be
     * removed on success.
     */
    private fun postResponse(requestParams: RequestParams, poll: RichCardsActions?, holder: StreamViewHolder) {
        // The poll is removed locally and the snackbar is shown once the server accepts the
        // response, so the stored answers stay when the post fails.
        val handler = PostResponseCallback(requestParams, holder)
        handler.poll = poll!!
        CACompatActivity.getAsyncHttpClient().post(APIConstants.POLL_RESPONSE_URL, requestParams, handler)
    }

    /**
     * Receives the result of the poll post. Success removes the poll from the local database and
     * shows a confirmation; failure does nothing.
     */
    private class PostResponseCallback internal constructor(private val requestParams: RequestParams,
                                                            private val holder: StreamViewHolder) : AsyncHttpResponseHandler() {

        /**
         * Assigned by postResponse right after construction, before the request starts.
         */
        var poll: RichCardsActions? = null

        override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
            // Removal by pollId drops every stored answer of that poll, since the uploaded file
            // held all of them.
            poll?.let { PollsDBHelper.getInstance(holder.itemView.context).removePoll(it.pollId) }
            Console.showSnackBar(holder.itemView.context, holder.itemView.context.getString(R.string.poll_response_recorded), 5, true, null, null)
        }

        /**
         * Left empty: a failed post leaves the stored answers in place and shows no message.
         */
        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?,
                               error: Throwable?) {
        }
    }

    /**
     * Fills the native ad layout with headline, body, optional icon, call to action, advertiser
     * and media, hands each view to UnifiedNativeAdView so the SDK knows its parts, and finally
     * binds the ad. unifiedNativeAd must be non-null; the !! on headline throws otherwise.
     */
    private fun populateUnifiedNativeAdView(unifiedNativeAd: UnifiedNativeAd?,
                                            parentLayout: CircularRevealCardView,
                                            holder: StreamViewHolder,
                                            position: Int) {
        // The ad layout sits inside the card root; every field below is looked up within it.
        val adView = parentLayout.findViewById<View>(R.id.ad_unified_layout) as UnifiedNativeAdView
        // View type 0 is the received layout; any other type counts as sent. Both listeners below
        // get this flag.
        val isSent = adapter.getItemViewType(position) != 0
        val parentView = holder.itemView as ViewGroup

        val headline = adView.findViewById<CATextView>(R.id.link_title)
        // Each text view is both filled and registered on the ad view; registration lets the SDK
        // attribute taps on that view to the ad.
        headline.text = unifiedNativeAd!!.headline
        adView.headlineView = headline

        val body = adView.findViewById<CATextView>(R.id.link_content)
        body.text = unifiedNativeAd.body
        adView.bodyView = body

        // Without an icon the image is hidden and not registered as the icon view.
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

        // The media view reuses the thumbnail id of the card layouts and shows the ad's image or
        // video scaled to fit.
        val mediaView = adView.findViewById<MediaView>(R.id.link_thumbnail)
        mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        adView.mediaView = mediaView
        mediaView.setMediaContent(unifiedNativeAd.mediaContent)
        mediaView.setOnHierarchyChangeListener(HierarchyChangeListener())

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(unifiedNativeAd)

        // Registered against the holder's item view with isSent fixed now, so later background and
        // theme changes recolour this ad card.
        LiveViewManager.registerView(CAPreference.BACKGROUND, parentView,
                UnifiedAdBubbleRefresher(parentLayout, isSent))

        LiveViewManager.registerView(CAPreference.THEME, parentView,
                UnifiedAdTextColorRefresher(parentLayout, isSent))
    }

    /**
     * Loads an Amazon search page for the holder's text and, once AmazonAdLoader reports success,
     * places it as one more card of the message. The ad view is inflated at once, but it joins the
     * card list only in the onSuccess callback; on failure nothing is placed.
     */
    fun bindAmazonAdsRichCard(holder: StreamViewHolder, position: Int) {
        val cardView = holder.itemView
        val adContainer = LayoutInflater.from(cardView.context)
            .inflate(R.layout.ad_amazon, null) as CircularRevealCardView
        // The callback edits views, so it must run on the main thread; AmazonAdLoader receives a
        // main-looper handler for that.
        populateAmazonAdView(adContainer, holder, position, object : GeneralResponseListener {
            override fun onSuccess(result: String) {
                val previewCardViews = ArrayList<RichCardsViewWrapper>()
                for (view in mPreviewRichCardsViews) {
                    if (view.messageId == holder.messageId) {
                        previewCardViews.add(view)
                    }
                }
                // As with the other ads, a message without wrappers gets no Amazon card.
                if (previewCardViews.isEmpty()) {
                    return
                }
                // clone gives shallow copies: the wrappers are shared, only the lists are new, so
                // removing from cardViews leaves previewCardViews intact for the loop.
                val cardViews: ArrayList<RichCardsViewWrapper> = previewCardViews.clone() as ArrayList<RichCardsViewWrapper>
                for (cardView in previewCardViews) {
                    if (cardView.type == streamCardType.AmazonAd) {
                        cardViews.remove(cardView)
                        mPreviewRichCardsViews.remove(cardView)
                    }
                }
                val viewPlansMessageViews = cardViews.clone() as ArrayList<RichCardsViewWrapper>
                // Position is the count of remaining cards plus one, placing the ad after the rich
                // cards.
                val adWrapper = RichCardsViewWrapper(
                    adContainer,
                    adContainer, holder.messageId, viewPlansMessageViews.size + 1,
                    streamCardType.AmazonAd
                )
                viewPlansMessageViews.add(adWrapper)
                mPreviewRichCardsViews.add(adWrapper)
                if (viewPlansMessageViews.size > 1) {
                    // Unlike the other bind methods, this sort uses StreamItemBinderSortBy instead
                    // of sorting by position directly.
                    viewPlansMessageViews.sortWith(StreamItemBinderSortBy())
                }
                // Rebuilds the container from the sorted list, as bindAdMobNativeAd and
                // bindAskOthersRichCard do.
                holder._richCardsContainer?.removeAllViews()
                for (cardViewWrapper in viewPlansMessageViews) {
                    Log.d(StreamListAdapter.TAG, "Position: " + cardViewWrapper.position);
                    if (cardViewWrapper.messageId == holder.messageId) {
                        val cardLayoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                        )
                        cardLayoutParams.gravity = Gravity.TOP
                        cardLayoutParams.leftMargin = 32
                        cardLayoutParams.topMargin = 32
                        cardLayoutParams.bottomMargin = 32
                        cardLayoutParams.topMargin = 32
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

            // Failure leaves the card list and container as they were.
            override fun onFailure(failureMessage: String) {
            }
        })
    }

    /**
     * Checks the holder's text, configures the WebView, builds the search URL from that text and
     * starts AmazonAdLoader on a new thread. Text that is null, empty or at most two characters
     * reports onFailure with an empty message at once. Example: "ab" fails and "abc" goes on.
     */
    private fun populateAmazonAdView(
        adView: CircularRevealCardView,
        data: StreamViewHolder,
        position: Int,
        responseListener: GeneralResponseListener
    ) {

        if (data.data.isNullOrEmpty() || data.data!!.length <= 2) {
            responseListener.onFailure("")
            return
        }

        // Handler on the main looper, handed to the loader so results can be posted back to the UI
        // thread.
        val uiHandler = Handler(Looper.getMainLooper())
        adapter.getItemViewType(position)

        // JavaScript is enabled for the page shown in this WebView.
        val wv = adView.findViewById<View>(R.id.web_view) as WebView
        wv.settings.javaScriptEnabled = true
        wv.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wv.isScrollbarFadingEnabled = false

        wv.webChromeClient = object : WebChromeClient() {

        }

        // With a WebViewClient set, links tapped in the page load inside this WebView instead of
        // opening a browser app.
        wv.webViewClient = object : WebViewClient() {
        }

        // TEXT_AUTOSIZING exists from API level 19 on, so older devices fall back to NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING;
        } else {
            wv.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL;
        }

        val product = AmazonProduct()
        // The holder's text is URL-encoded and replaces the word "shoes" in the template. Example:
        // "red hat" is inserted as "red%20hat".
        val url = data.data?.let {
            "https://www.amazon.com/s?k=shoes&__mk_es_US=%C3%85M%C3%85%C5%BD%C3%95%C3%91&ref=nb_sb_noss_2"
                .replace("shoes", Uri.encode(it))
        }

        // url cannot be null here, since data.data was checked non-empty above.
        val runnable: Runnable =
            AmazonAdLoader(url!!, product, uiHandler, responseListener, wv)
        // A new plain thread per bind; it is not tied to the holder, so it runs to the end even if
        // the holder is recycled.
        val productFetch = Thread(runnable)
        productFetch.start()

    }

    private fun createAskOthersCardView(holder: StreamViewHolder, position: Int): View {
        // View type 0 is the received layout; any other type counts as sent and is drawn with the
        // sent palette.
        val isSent: Boolean = adapter.getItemViewType(position) != 0

        // Inflated with the item view as parent only for layout params; the bind method attaches
        // it to the card container.
        val v = LayoutInflater.from((holder.itemView as ViewGroup).context)
            .inflate(R.layout.add_marketplace_stream_card, holder.itemView as ViewGroup, false)
        val icon = v.findViewById<View>(R.id.add_logo) as AppCompatImageView
        // mutate keeps the tint on this icon's own drawable, so other users of the same resource
        // are not recoloured.
        icon.drawable
            .mutate()
            .setColorFilter(
                if (isSent) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )

        // Icon, title and card share the same action: text messages with data start a poll
        // campaign from that text, and every tap logs create_card_clicked with the text as title,
        // whether or not a campaign started.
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

        // Centres the title; the title's own tap repeats the icon's behaviour so taps anywhere on
        // the card act alike.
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

        // The card-wide listener gives the same result as the icon and title listeners above.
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

        // Unlike a rich card, this card is always visible once built.
        v.visibility = View.VISIBLE

        // Refreshers are registered against the holder's item view with the sent flag fixed when
        // the card was built.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND, holder.itemView as ViewGroup,
            AskOthersBubbleRefresher(v, isSent)
        )

        LiveViewManager.registerView(
            CAPreference.THEME, holder.itemView as ViewGroup,
            AskOthersTextColorRefresher(v, isSent)
        )

        return v
    }

    /**
     * Marks what a wrapper holds, so the ad and ask-others binders can find and replace their own
     * earlier wrapper for a message.
     */
    enum class streamCardType {
        RichCard,
        GoogleAd,
        AmazonAd,
        CreatePost
    }

    /**
     * Ties a card view to its message and sort position. No equals or hashCode is defined, so sets
     * and list removal compare wrappers by identity.
     */
    class RichCardsViewWrapper {
        /**
         * Matched against the holder's messageId to find a message's cards in the shared set.
         */
        val messageId: Long
        /**
         * Sort key: rich card index from 0, card count plus one for ads, 99 for the ask-others
         * card.
         */
        val position: Int
        val view: View
        private var afsNativeAd: View? = null
        val type: streamCardType


        /**
         * Used for parsed rich cards; the card argument is accepted but not stored.
         */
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

        /**
         * Used for ad and ask-others cards, which pass their own view as both arguments; a call
         * with a RichCard as second argument resolves to the constructor above.
         */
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
}
