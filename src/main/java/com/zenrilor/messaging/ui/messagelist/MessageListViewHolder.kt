/*
 * Attaches attachment previews to one message row: a static map snapshot, a plain image, a web
 * link card, an audio player or a contact card, each inflated into the row's mms_view container.
 * The bind methods share one pattern: they move mPreviewViews aside as a reuse pool and start a
 * new list. They then keep a previous wrapper whose url or media value matches, or inflate a new
 * preview, and finally remove every previous view that was not reused. Link card content comes
 * from TextCrawler and is kept in the process-wide ArticleCache, keyed by the link found in the
 * message. Bubble and text colours on cards are applied through LiveViewManager registrations for
 * the BACKGROUND and THEME preferences.
 */
package com.zenrilor.messaging.ui.messagelist

import android.graphics.PorterDuff
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler
import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.model.VCardModel
import com.zenrilor.messaging.ui.base.ClickyViewHolder
import com.zenrilor.messaging.ui.map.MapPreview
import com.zenrilor.messaging.ui.view.AudioPlayer
import com.zenrilor.messaging.ui.view.AvatarView
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAEmojiTextView
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.ContentUtils

import ezvcard.Ezvcard

import java.util.regex.Pattern

import pl.droidsonroids.gif.GifImageView

/**
 * The fragment is read only to reach its activity lazily. mContext from the base class is used as
 * the activity for the isFinishing and isDestroyed guards, for inflation and for starting intents.
 */
class MessageListViewHolder(private val fragment: MessageListFragment?,
                            itemView: View, type: Int, context: AppCompatActivity?) : ClickyViewHolder<Message>(context, itemView) {

    /**
     * Each lookup runs findViewById once, on first access, and caches the result; the nullable
     * types let a layout leave out an id.
     */
    val smsBodyText: MAEmojiTextView? by lazy { itemView.findViewById<MAEmojiTextView>(R.id.SMSBodyText) }
    val mMmsView: LinearLayout? by lazy { itemView.findViewById<LinearLayout>(R.id.mms_view) }
    val image: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.image) }
    val avatarView: AvatarView? by lazy { itemView.findViewById<AvatarView>(R.id.avatar) }
    /**
     * Unlike the nullable lookups, this cast throws on first access if the layout has no
     * indicators_container.
     */
    val indicatorsContainer: LinearLayout by lazy { itemView.findViewById<View>(R.id.indicators_container) as LinearLayout }
    val mSpaceIndicator: View? by lazy { itemView.findViewById<View>(R.id.space_indicator) }
    /**
     * The cast throws on first access if the layout has no timestamp view.
     */
    val timestamp: CATextView by lazy { itemView.findViewById<View>(R.id.timestamp) as CATextView }
    val message_type: CATextView? by lazy { itemView.findViewById<CATextView>(R.id.message_type) }
    val mDeliveredIndicator: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.delivered_indicator) }
    val mSentIndicator: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.sent_indicator) }
    val mDetailsIndicator: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.details_indicator) }
    val mFlagIndicator: AppCompatImageView? by lazy { itemView.findViewById<AppCompatImageView>(R.id.details_flag) }
    val subscriptionView: View? by lazy { itemView.findViewById<View>(R.id.subscription_view) }
    val subscriptionText: AppCompatTextView? by lazy { itemView.findViewById<AppCompatTextView>(R.id.subscription_id) }

    private val activity: FragmentActivity? by lazy { fragment?.activity }
    /**
     * Holds the previews this holder currently has attached to mMmsView. Each bind swaps in a new
     * list, and the old list becomes the pool of candidates for reuse.
     */
    private var mPreviewViews = ArrayList<ViewWrapper>()
    var messageId:Long? = 0L
    /**
     * createVCardPreview reads this field, on this holder rather than on the holder passed in, to
     * decide whether data is a content uri or raw vCard text.
     */
    var mimeType:String? = null
    /**
     * Audio and vCard binds use this as the media key for reuse, and their create methods read it
     * as the content uri or vCard text.
     */
    var data:String? = null

    fun setMessageTime (time:Long?) {
    }

    fun setMessageType(type:String?) {
    }

    /**
     * mapData is expected as "lat,long", for example "48.5,2.25" splits into ["48.5", "2.25"].
     * Each part is parsed as a Float and widened to Double, and any parts past the second are
     * ignored. Non-numeric parts make toFloat throw NumberFormatException. A null or empty
     * mapData, fewer than two parts, or an empty url adds no preview, so every previous preview is
     * removed below.
     */
    fun bindMapLinkPreview(url: String?, mapData: String?, sent: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?){
        val previousViews = mPreviewViews
        mPreviewViews = ArrayList()
        if(mapData != null) {
            if (mapData.isNotEmpty()) {
                val latLong = mapData.split(",".toRegex()).toTypedArray()
                if (latLong.size >= 2) {
                    val latLng = LatLng(latLong[0].toFloat().toDouble(), latLong[1].toFloat().toDouble())
                    if (url != null && url.isNotEmpty()) {
                        bindMapAttachments(url, latLng, sent, previousViews, onClickListener, onLongClickListener)
                    }
                }
            }
        }

        // A reused wrapper was already taken out of previousViews, so only views that were not
        // reused are detached here.
        for (view in previousViews) {
            mMmsView!!.removeView(view.view)
        }

    }

    /**
     * Reuse is decided by url alone, so a previous map view with the same url keeps its image and
     * listeners even if the coordinates or listeners passed now differ.
     */
    private fun bindMapAttachments( url: String, latlng:LatLng, sent: Boolean, previousViews: ArrayList<ViewWrapper>, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        var view: ViewWrapper? = null
        for (v in previousViews) {
            if (v.url != null && v.url == url) {
                view = v
                // Removing during the for loop only works because break follows at once;
                // continuing the iteration after remove would throw
                // ConcurrentModificationException.
                previousViews.remove(v)
                break
            }
        }
        // Skips inflation and the image load when the activity is finishing or destroyed.
        if (!mContext.isFinishing && !mContext.isDestroyed) {
            var newView = view
            if (newView == null) {
                val inflater = LayoutInflater.from(mContext)
                // itemView is given as parent only so the inflater can build layout params; the
                // preview is attached to mMmsView on the next line.
                val linkPreview = createMapPreview(inflater, latlng, itemView as ViewGroup, onClickListener, onLongClickListener)
                        ?: return
                mMmsView!!.addView(linkPreview)

                newView = ViewWrapper(linkPreview, url, null)
            }

            mPreviewViews.add(newView)
        }
    }

    /**
     * Loads a static map image for the coordinates into the GIF-capable image view. If
     * MapPreview.build returns null the image stays empty, but the view is still returned with its
     * listeners.
     */
    fun createMapPreview(layoutInflater: LayoutInflater, latLng: LatLng, parent: ViewGroup, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?): View? {
        val loadedView = layoutInflater.inflate(R.layout.mms_image_view, parent, false)
        val imageView: ImageView = loadedView.findViewById<GifImageView>(R.id.mmsGIFView)
        val preview = MapPreview.build(latLng.latitude.toString(), latLng.longitude.toString())
        if (preview != null) {
            // Both override dimensions are maxHeight, so Glide decodes into a square target.
            // FitCenter runs before the rounded-corner transformation. DiskCacheStrategy.DATA
            // keeps the fetched source data on disk.
            val options = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(imageView.maxHeight, imageView.maxHeight)
                    .transform(FitCenter(), RoundedCornersTransformation(parent.context, 30, 0))
            Glide.with(parent.context).load(Uri.parse(preview.generateMap()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(imageView)
        }
        if (clickListener != null) {
            loadedView.setOnClickListener(clickListener)
        }
        if (longClickListener != null) {
            loadedView.setOnLongClickListener(longClickListener)
        }

        return loadedView
    }

    /**
     * Unlike the other binds, this has no isFinishing or isDestroyed check. The holder argument
     * supplies the inflater context and is also passed as the long click listener, so its type
     * must implement View.OnLongClickListener. An empty imageUrl adds nothing and removes every
     * previous preview.
     */
    fun bindStaticImage(imageUrl: String, sent: Boolean, onClickListener: View.OnClickListener, holder:MessageListViewHolder) {
        val previousViews = mPreviewViews
        mPreviewViews = ArrayList()
        if (imageUrl.isNotEmpty()) {
            var view: ViewWrapper? = null
            for (v in previousViews) {
                if (v.url != null && v.url == imageUrl) {
                    view = v
                    previousViews.remove(v)
                    break
                }
            }

            var newView = view
            if (newView == null) {
                // Throws if the holder's layout has no mms_view.
                val inflater = LayoutInflater.from(holder.mMmsView!!.context)
                val linkPreview = createImagePreview(inflater, imageUrl, itemView as ViewGroup, onClickListener, holder)
                mMmsView?.addView(linkPreview)

                newView = ViewWrapper(linkPreview, imageUrl, null)
            }

            mPreviewViews.add(newView)
        }

        for (view in previousViews) {
            mMmsView!!.removeView(view.view)
        }
    }
    fun setSim(sim:String?) {
    }

    fun setSimSubscriptionId(id:Int?) {
    }

    fun setSimSubscriptionSlot(slot:Int?) {
    }
    /**
     * Uses the same square, fit-centre, rounded-corner Glide request as the map preview, but loads
     * the url string directly.
     */
    fun createImagePreview(layoutInflater: LayoutInflater, url: String?, parent: ViewGroup, clickListener: View.OnClickListener?,
                           longClickListener: View.OnLongClickListener?): View {
        val loadedView = layoutInflater.inflate(R.layout.mms_image_view, parent, false)
        val imageView: ImageView = loadedView.findViewById<GifImageView>(R.id.mmsGIFView)

        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(imageView.maxHeight, imageView.maxHeight)
                .transform(FitCenter(), RoundedCornersTransformation(parent.context, 30, 0))
        Glide.with(parent.context).load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(options)
                .into(imageView)
        if(clickListener != null) {
            loadedView.setOnClickListener(clickListener)
        }
        if(longClickListener != null) {
            loadedView.setOnLongClickListener(longClickListener)
        }
        return loadedView
    }

    /**
     * webUrl is the message text that is searched for links, not necessarily a single url. A
     * preview is built only when exactly one match is found. Otherwise mPreviewViews is left as it
     * was, so any previews already attached stay.
     */
    fun bindWebPreviewLink(webUrl: String, sent: Boolean, onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener) {
        if (webUrl.isEmpty()) {
            return // no link to preview.
        }

        val p = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]")
        val m = p.matcher(webUrl)
        var link = ""

        // only build a preview when the text holds exactly one link.
        var linkCount = 0
        var foundLink = false
        while (m.find()) {
            linkCount++
            if (linkCount==2) {
                foundLink = false
                break
            }
            link = m.group()
            foundLink = true
        }

        if (foundLink) {
            val previousViews = mPreviewViews
            mPreviewViews = ArrayList()

            if (link.isNotEmpty()) {
                var view: ViewWrapper? = null
                for (v in previousViews) {
                    if (v.url != null && v.url == link) {
                        view = v
                        previousViews.remove(v)
                        break
                    }
                }

                // If the activity is finishing or destroyed, nothing is added, and the previous
                // views are still removed below.
                if (!mContext.isFinishing && !mContext.isDestroyed) {
                    var newView = view
                    if (newView == null) {
                        val inflater = LayoutInflater.from(mContext)
                        val linkPreview = createLinkPreview(inflater, link, itemView as ViewGroup, sent)
                                ?: return
                        mMmsView?.addView(linkPreview)

                        newView = ViewWrapper(linkPreview, link, null)
                    }

                    mPreviewViews.add(newView)
                }
            }

            for (view in previousViews) {
                mMmsView!!.removeView(view.view)
            }
        }
    }

    // The media value is kept, so views matched by media can be reused.
    private class ViewWrapper(val view: View, val url:String?, media: String?) {
        /**
         * Audio and vCard binds compare against this field, while map, image and link binds
         * compare url. Each wrapper created here sets only one of the two.
         */
        val media: String? = media
    }

    /**
     * The card starts GONE and is made visible only after cached or crawled content is filled in.
     * A cache hit fills it at once. A miss fills it later in the TextCrawler callback, after this
     * method has already returned the hidden view. viewType is the sent flag, used to choose the
     * bubble and text colours.
     */
    private fun createLinkPreview(inflater: LayoutInflater, link: String, parent: ViewGroup, viewType:Boolean): View? {
        val tc = TextCrawler()
        val linkPreview = inflater.inflate(R.layout.message_link_preview, parent, false)
        linkPreview.setVisibility(View.GONE)

        // This matches because onPos below stores results under the original link rather than the
        // crawled url.
        val cacheResult = ArticleCache.get(link)
        if (cacheResult != null) {
            // Each part of the card is shown only when it has content: no images hides the
            // thumbnail, and empty title, description or canonical url hide their text views.
            if (cacheResult.images.size > 0) {
                val imageView = linkPreview.findViewById<ImageView>(R.id.link_thumbnail)
                val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(imageView.maxHeight, imageView.maxHeight)
                        .transform(FitCenter(), RoundedCornersTransformation(parent.context, 30, 0))
                Glide.with(inflater.context)
                        .asBitmap()
                        .load(Uri.parse(cacheResult.images[0]))
                        .apply(options)
                        .into(imageView)
            } else {
                linkPreview.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
            }

            if (cacheResult.title.length !=0) {
                linkPreview.findViewById<CATextView>(R.id.link_title).text = cacheResult.title
            } else {
                linkPreview.findViewById<View>(R.id.link_title).visibility = View.GONE
            }

            if (cacheResult.description.length !=0) {
                linkPreview.findViewById<CATextView>(R.id.link_content).text = cacheResult.description
            } else {
                linkPreview.findViewById<View>(R.id.link_content).visibility = View.GONE
            }

            if (cacheResult.cannonicalUrl.length !=0) {
                linkPreview.findViewById<CATextView>(R.id.link_footer).text = cacheResult.cannonicalUrl
            } else {
                linkPreview.findViewById<View>(R.id.link_footer).visibility = View.GONE
            }
            linkPreview.setVisibility(View.VISIBLE)
        } else {
            tc.makePreview(object : LinkPreviewCallback {
                private var attachmentView: View? = null
                override fun onPre() {
                    attachmentView = linkPreview
                }

                override fun onPos(result: SourceContent, isNull: Boolean) {
                    // Results that are null, unsuccessful or that have an empty finalUrl are
                    // ignored, so the card stays GONE.
                    if (!isNull && result.finalUrl != "" && result.isSuccess) {
                        // Force url to be original, so later lookups by this link find the cached value.
                        result.url = link
                        try {
                            // The lock is reentrant, so put taking the same monitor inside this
                            // block cannot deadlock. put throws IllegalStateException when an
                            // equal SourceContent is already stored.
                            synchronized(ArticleCache.instance) { ArticleCache.put(result) }
                        } catch (e: IllegalStateException) {
                            // Already cached, replace the entry instead.
                            Log.e("MessageListViewHolder", "Tried to add duplicate SourceContent to Cache for link: " + link + " new SourceContent: " + result.toString())
                            // replace succeeds only when an equal entry is still present;
                            // otherwise the failure is just logged and the preview is still filled
                            // in.
                            if (!ArticleCache.replace(result)) {
                                Log.e("MessageListViewHolder", "cacheAllArticles cache.replace failed on " + result)
                            }
                        }
                        // Check if we should show what we got back.
                        val imgNum = result.images.size
                        val descriptionText = result.description
                        val titleText = result.title
                        if (imgNum > 0) {
                            // A result with an image but with neither title nor description
                            // returns before the card is made visible, so it stays GONE.
                            if (descriptionText.length == 0 && titleText.length == 0) {
                                // Skip this attachment.
                                switchToImageView()
                                return
                            }
                            val imageView = linkPreview.findViewById<ImageView>(R.id.link_thumbnail)
                            val options = RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .override(imageView.maxHeight, imageView.maxHeight)
                                    .transform(FitCenter(), RoundedCornersTransformation(parent.context, 30, 0))
                            // This runs in the crawl callback, which can come after the activity
                            // is destroyed. Glide.with throws IllegalArgumentException for a
                            // destroyed activity.
                            try {
                                Glide.with(inflater.context)
                                        .asBitmap()
                                        .load(Uri.parse(result.images[0]))
                                        .apply(options)
                                        .into(imageView)
                            } catch (e: IllegalArgumentException) {
                                // The thumbnail is left out, the text is still shown.
                            }
                        } else {
                            linkPreview.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
                        }
                        if (titleText.length !=0) {
                            linkPreview.findViewById<CATextView>(R.id.link_title).text = result.title
                        } else {
                            linkPreview.findViewById<View>(R.id.link_title).visibility = View.GONE
                        }
                        if (descriptionText.length !=0) {
                            linkPreview.findViewById<CATextView>(R.id.link_content).text = result.description
                        } else {
                            linkPreview.findViewById<View>(R.id.link_content).visibility = View.GONE
                        }
                        if (result.cannonicalUrl.length !=0) {
                            linkPreview.findViewById<CATextView>(R.id.link_footer).text = result.cannonicalUrl
                        } else {
                            linkPreview.findViewById<View>(R.id.link_footer).visibility = View.GONE
                        }
                        linkPreview.setVisibility(View.VISIBLE)
                    }
                }

                private fun switchToImageView() {}
            }, link, 1)
        }
        // Registered against parent, which is the row's itemView. The refresh applies the sent or
        // received bubble drawable and tints it with SRC_ATOP. Each call to createLinkPreview adds
        // another pair of registrations.
        LiveViewManager.registerView(CAPreference.BACKGROUND, parent, object : LiveView{
            override fun refresh(key: String?) {
                linkPreview.setBackgroundResource(if (viewType) ThemeManager.getSentBubbleRes() else ThemeManager.getReceivedBubbleRes())
                linkPreview.getBackground().setColorFilter(if (viewType) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
            }

        })
        // Sent cards use the on-colour text shades and received cards use the on-background
        // shades; the footer shares the content's secondary colour.
        LiveViewManager.registerView(CAPreference.THEME, parent, object : LiveView{
    override fun refresh(key: String?) {
            linkPreview.findViewById<CATextView>(R.id.link_title).setTextColor(if (viewType) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
            linkPreview.findViewById<CATextView>(R.id.link_content).setTextColor(if (viewType) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
            linkPreview.findViewById<CATextView>(R.id.link_footer).setTextColor(if (viewType) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())

        }
 })

        return linkPreview
    }

    /**
     * Reuse is keyed on holder.data through the wrapper's media field. A null data never matches,
     * because media must be non-null to compare, so a fresh player is inflated each time.
     */
    fun bindAudio(holder:MessageListViewHolder, sent:Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        val previousViews = mPreviewViews
        mPreviewViews = ArrayList()

        var view: ViewWrapper? = null
        for (v in previousViews) {
            if (v.media != null && v.media == holder.data) {
                view = v
                previousViews.remove(v)
                break
            }
        }

        if (!mContext.isFinishing && !mContext.isDestroyed) {
            var newView = view
            if (newView == null) {
                val inflater = LayoutInflater.from(mContext)
                val linkPreview = createAudioPreview(inflater, holder, itemView as ViewGroup, sent, onClickListener, onLongClickListener)
                        ?: return
                mMmsView!!.addView(linkPreview)
                newView = ViewWrapper(linkPreview, null, holder.data)
            }

            mPreviewViews.add(newView)
        }

        for (view in previousViews) {
            mMmsView!!.removeView(view.view)
        }
    }

    /**
     * The layout root must be an AudioPlayer, or the cast throws ClassCastException. The player
     * receives holder.data parsed as a Uri, and the sent flag sets its theme.
     */
    fun createAudioPreview(layoutInflater:LayoutInflater,holder:MessageListViewHolder, parent: ViewGroup?, viewType: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?): View? {
        val loadedView = layoutInflater.inflate(R.layout.mms_audio_view, parent, false)
        val player = loadedView as AudioPlayer
        player.setContent(Uri.parse(holder.data))
        player.setTheme(viewType)
        if(onClickListener != null)
            loadedView.setOnClickListener(onClickListener)
        if(onLongClickListener!=null)
            loadedView.setOnLongClickListener(onLongClickListener)
        return loadedView

    }

    /**
     * Only views tracked in mPreviewViews are detached. The list is then emptied, so the next bind
     * has nothing to reuse.
     */
    fun clearMMS() {
        for (view in mPreviewViews) {
            mMmsView!!.removeView(view.view)
        }
        mPreviewViews = ArrayList()
    }

    /**
     * Follows the same reuse-by-media flow as bindAudio, keyed on holder.data.
     */
    fun bindVcard(holder: MessageListViewHolder, sent: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        val previousViews = mPreviewViews
        mPreviewViews = ArrayList()


        var view: ViewWrapper? = null
        for (v in previousViews) {
            if (v.media != null && v.media == holder.data) {
                view = v
                previousViews.remove(v)
                break
            }
        }

        if (!mContext.isFinishing && !mContext.isDestroyed) {
            var newView = view
            if (newView == null) {
                val inflater = LayoutInflater.from(mContext)
                val linkPreview = createVCardPreview(inflater, holder, itemView as ViewGroup, sent, onClickListener, onLongClickListener)
                        ?: return
                mMmsView?.addView(linkPreview)

                newView = ViewWrapper(linkPreview, null,holder.data)
            }

            mPreviewViews.add(newView)
        }

        for (view in previousViews) {
            mMmsView!!.removeView(view.view)
        }
    }

    /**
     * Received cards get the received bubble colour with a sent-coloured avatar background, and
     * sent cards the reverse. In each branch, the BACKGROUND and THEME registrations run the same
     * refresh. Content comes from a uri read on a background executor when mimeType is a vCard
     * type. Otherwise holder.data is parsed directly as vCard text.
     */
    private fun createVCardPreview(layoutInflater: LayoutInflater,
                                   holder: MessageListViewHolder,
                                   parent: ViewGroup,
                                   viewType: Boolean,
                                   onClickListener: View.OnClickListener?,
                                   onLongClickListener: View.OnLongClickListener?): View? {
        val vCardView = layoutInflater.inflate(R.layout.mms_vcard_view, parent, false)
        val preview: AvatarView = vCardView.findViewById(R.id.avatar_view)
        val name_view: CATextView = vCardView.findViewById(R.id.contact_name)
        val detail_view: CATextView = vCardView.findViewById(R.id.contact_detail)
        if (!viewType) {
            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, object : LiveView {
                override fun refresh(key: String?) {
                    vCardView.foreground.setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP)
                    vCardView.setBackgroundColor(ThemeManager.getReceivedBubbleColor())
                    preview.background.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                    name_view.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                    detail_view.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
                }
            })

            LiveViewManager.registerView(CAPreference.THEME, parent, object : LiveView {
                override fun refresh(key: String?) {
                    vCardView.foreground.setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP)
                    vCardView.setBackgroundColor(ThemeManager.getReceivedBubbleColor())
                    preview.background.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                    name_view.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                    detail_view.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
                }
            })
        } else {
            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, object : LiveView{
                override fun refresh(key: String?) {
                    vCardView.foreground.setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP)
                    vCardView.setBackgroundColor(ThemeManager.getSentBubbleColor())
                    preview.background.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                    name_view.setTextColor(ThemeManager.getTextOnColorPrimary())
                    detail_view.setTextColor(ThemeManager.getTextOnColorSecondary())

                }
            })

            LiveViewManager.registerView(CAPreference.THEME, parent, object : LiveView{
                override fun refresh(key: String?) {
                    vCardView.foreground.setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP)
                    vCardView.setBackgroundColor(ThemeManager.getSentBubbleColor())
                    preview.background.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
                    name_view.setTextColor(ThemeManager.getTextOnColorPrimary())
                    detail_view.setTextColor(ThemeManager.getTextOnColorSecondary())
                }
            })

        }
        // When this is true, the name, detail and click handler are set only after the executor
        // task posts back, so the card is blank and not clickable until then.
        if(mimeType?.let { MimeType.isVcard(it) } == true) {
            MessagingApp.messagingApp.mExecutor.execute(object : Runnable {
                override fun run() {
                    // The uri content is read on the executor thread, and the views are touched
                    // only inside runOnUiThread.
                    val content = ContentUtils.getContentFromUri(Uri.parse(holder.data))
                    mContext.runOnUiThread(object : Runnable {
                        override fun run() {
                            val card = VCardModel(holder.mContext, mimeType, null, 106, content.data, null)
                            val name = card.fullName
                            val detail = card.contactDetail

                            // The given onClickListener only decides whether a click handler is
                            // installed; it is never called. Clicks instead start the card's
                            // insert intent when that intent is non-null.
                            if (onClickListener != null) {
                                vCardView.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        val intent = card.insertIntent
                                        if (intent != null) {
                                            mContext.startActivity(intent)
                                        }
                                    }
                                })
                            }
                            // Fallbacks: with no name, the avatar shows "##". With a detail but no
                            // name, the detail moves to the name line. For example, name "" and
                            // detail "555 0100" give name_view "555 0100", an empty detail_view,
                            // and an avatar built from "555 0100".
                            if (name.length > 0) {
                                preview.setContactName(name)
                                name_view.text = name
                            } else {
                                name_view.setText("")
                                preview.setContactName("##")
                            }
                            if (detail.length > 0) {
                                if (name.length == 0) {
                                    name_view.text = detail
                                    detail_view.text = ""
                                    preview.setContactName(detail)
                                } else {
                                    detail_view.text = detail
                                }
                            } else {
                                detail_view.setText("")
                            }
                        }
                    })
                }
            })
        } else {
            // first() yields the first parsed vCard, or null when none is found. A null card
            // leaves name and detail empty, so the card shows the "##" avatar. A null data is
            // parsed as an empty string.
            val card = Ezvcard.parse(holder.data ?: "").first()
            var name = ""
            var detail = ""
            // The formatted name is preferred. Otherwise the structured parts are joined, for
            // example given "Ada" and family "Lovelace" give "Ada Lovelace".
            if (card?.formattedName != null) {
                name = card.formattedName.value
            } else if (card?.structuredName != null) {
                name = card.structuredName.given + " " + card.structuredName.family
            }
            // The first telephone number is preferred for the detail line, and the first email is
            // used only when there are no numbers.
            if (card != null && card.telephoneNumbers.size > 0) {
                detail = card.telephoneNumbers.get(0).text
            } else if (card != null && card.emails.size > 0) {
                detail = card.emails.get(0).value
            }
            if (name.length > 0) {
                preview.setContactName(name)
                name_view.text = name
            } else {
                name_view.setText("")
                preview.setContactName("##")
            }
            if (detail.length > 0) {
                if (name.length == 0) {
                    name_view.text = detail
                    detail_view.text = ""
                    preview.setContactName(detail)
                } else {
                    detail_view.text = detail
                }
            } else {
                detail_view.setText("")
            }
        }
        // Set on both content paths, before any asynchronous load finishes, so long clicks work
        // right away.
        if(onLongClickListener != null) {
            vCardView.setOnLongClickListener(onLongClickListener)
        }
        return vCardView
    }


    /**
     * A single shared set of crawled SourceContent results, with every access synchronized on
     * instance. The initial capacity of 10 is not a limit; the set grows with each new result.
     * Membership for put and replace follows SourceContent's equals and hashCode, while get
     * matches on url.
     */
    internal class ArticleCache private constructor() {
        private val mCache: HashSet<SourceContent> = HashSet(10)

        companion object {
            val instance = ArticleCache()

            // Does a linear scan and returns the first entry whose url equals the given string, or
            // null when there is none.
            operator fun get(url: String): SourceContent? {
                synchronized(instance) {
                    Log.d("MessageListViewHolder", "SourceContent get with url: " + url)
                    for (c in instance.mCache) {
                        Log.d("MessageListViewHolder", "SourceContent get with url: " + url)
                        if (c.url == url) {
                            return c
                        }
                    }
                }
                return null
            }

            // Rejects an entry equal to one already stored by throwing IllegalStateException
            // instead of silently keeping the old one; the caller catches this and calls replace.
            fun put(c: SourceContent) {
                synchronized(instance) {
                    Log.d("MessageListViewHolder", "SourceContent.Cache.put: conv= " + c + ", hash: " + c.hashCode())
                    if (instance.mCache.contains(c)) {
                        throw IllegalStateException("cache already contains " + c + " link: " + c.url)
                    }
                    instance.mCache.add(c)
                }
            }

            fun replace(c: SourceContent): Boolean {
                synchronized(instance) {
                    if (instance.mCache.contains(c)) {
                        // HashSet.add does not replace an equal element that is already present,
                        // so the old entry must be removed first for the new object and its fields
                        // to be stored.
                        instance.mCache.remove(c)
                        instance.mCache.add(c)
                        return true
                    }
                }
                return false
            }
        }
    }

    /**
     * Registers the given LiveView under the THEME preference with this holder as its key.
     */
    fun setLiveViewCallback(liveView: LiveView) {
        LiveViewManager.registerView(CAPreference.THEME, this, liveView)
    }
}
