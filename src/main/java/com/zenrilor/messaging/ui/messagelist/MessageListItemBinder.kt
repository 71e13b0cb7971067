/*
 * Binds one message's data onto the views of a MessageListViewHolder for the message list. It
 * covers the body text, avatar, timestamp, media thumbnails, audio and vCard rows, a type label,
 * status indicators and the SIM badge. The bind methods read holder.data (the body text or media
 * URI), holder.messageId and the passed Message, and mostly write into the holder's views, so the
 * adapter can call them in any order for a row. The exception is bindSimCardSubscription, which
 * appends to the timestamp text and so must run after bindTimestamp. The image, GIF and video
 * binders load through Glide and open FullscreenViewer on tap, while the avatar for the user's own
 * messages may be fetched on a background executor and applied later on the UI thread.
 */
package com.zenrilor.messaging.ui.messagelist

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.ImageUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.common.vcard.ContactOperations
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.BackgroundRoundedColorSpan
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.LinkifyUtils
import com.zenrilor.whatsapp.ImportType
import ezvcard.Ezvcard

/**
 * Keeps the adapter so the audio and vCard binders can ask it for the view type at a position;
 * bindAvatar takes its own adapter argument instead.
 */
class MessageListItemBinder
    (
    private val adapter: MessageListAdapter
) {
    // Writes the visibility only when it would change, skipping a redundant layout request; a null
    // view is ignored.
    internal fun setVisible(view: View?) {
        if (view != null && view.visibility == View.VISIBLE) {
            return
        }
        view?.visibility = View.VISIBLE
    }


    // Counterpart of setVisible: writes GONE only when the view isn't already gone, and ignores a
    // null view.
    internal fun setGone(view: View?) {
        if (view != null && view.visibility == View.GONE) {
            return
        }
        view?.visibility = View.GONE
    }


    // Shows holder.data as the body, italic for system messages and normal otherwise, both in font
    // 1. Before display, everything from the first delay marker on is dropped, then tag markers
    // and their leading whitespace are stripped, and trailing space is trimmed. Example: "Hi
    // [Flag:2][Scheduled]123" splits to "Hi [Flag:2]", the regex removes " [Flag:2]", giving "Hi".
    // The flag pattern accepts exactly one character after the colon.
    fun bindBody(holder: MessageListViewHolder, position: Int) {
        // Clearing the TextView auto-link mask keeps the framework from linkifying on setText,
        // leaving link detection to LinkifyUtils below.
        holder.smsBodyText!!.setAutoLinkMask(0)
        val data = holder.data
        if (SmsHelper.isSystemMessage(holder.data)) {
            holder.smsBodyText!!.setTypeface(
                FontManager.getFont(
                    holder.mContext, 1
                ), Typeface.ITALIC
            )
        } else {
            holder.smsBodyText!!.setTypeface(
                FontManager.getFont(
                    holder.mContext, 1
                ), Typeface.NORMAL
            )
        }
        // The text shows without the markers stored with it, as in the lists of the system store.
        holder.smsBodyText?.text = data?.split("[Scheduled]", "[Expire]", "[Disappearing]")?.first()
            ?.replace(Regex("\\s*\\[(Data Messaging|WhatsApp Import|LINE Import|Flag:.)]"), "")?.trimEnd()
        // A linkify failure is reported to Crashlytics and otherwise swallowed, so the plain body
        // text stays shown without links.
        try {
            LinkifyUtils.addLinks(holder.smsBodyText)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (e.message != null && e.message!!.contains("webview")) {
            }
        }
        // Reset after LinkifyUtils so the mask is zero whatever that call left on the view.
        holder.smsBodyText!!.setAutoLinkMask(0)
        // Visibility follows the raw holder.data, not the cleaned text. So a body made only of a
        // marker, such as "[Scheduled]", leaves the view visible but empty.
        holder.smsBodyText!!.visibility = if (TextUtils.isEmpty(holder.data)) View.GONE else View.VISIBLE
        holder.smsBodyText!!.setOnClickListener(holder)
        holder.smsBodyText!!.setOnTouchListener(holder)
    }

    // Fills the avatar view with a picture, name and contact link. For incoming messages the
    // contact is looked up from the message's own sender number when useMessageNumber is true, or
    // from the passed number otherwise. For the user's own messages adapter.self is used, and is
    // reloaded off the UI thread when it isn't stored in the contacts database yet. Every view
    // write is skipped when holder.avatarView is null.
    fun bindAvatar(
        adapter: MessageListAdapter,
        holder: MessageListViewHolder,
        message: Message,
        activity: FragmentActivity?,
        useMessageNumber: Boolean,
        number: String?
    ) {
        if (!message.isMe) {
            if (useMessageNumber) {
                val contact = Contact.get(message.fromNumber, true, false)
                if (holder.avatarView != null) holder.avatarView!!.setImageDrawable(
                    contact.getAvatar(
                        holder.avatarView!!.context, null
                    )
                )
                if (holder.avatarView != null) holder.avatarView!!.setContactName(contact.name)
                // Stored contacts are linked by their contact URI; unknown numbers are linked by
                // phone number instead.
                if (contact.existsInDatabase()) {
                    if (holder.avatarView != null) holder.avatarView!!.assignContactUri(contact.uri)
                } else {
                    if (holder.avatarView != null) holder.avatarView!!.assignContactFromPhone(
                        contact.number,
                        true
                    )
                }
            } else {
                val contact = Contact.get(number, true, false)
                if (holder.avatarView != null) holder.avatarView!!.setImageDrawable(
                    contact.getAvatar(
                        holder.avatarView!!.context, null
                    )
                )
                if (holder.avatarView != null) holder.avatarView!!.setContactName(contact.name)
                if (contact.existsInDatabase()) {
                    if (holder.avatarView != null) holder.avatarView!!.assignContactUri(contact.uri)
                } else {
                    if (holder.avatarView != null) holder.avatarView!!.assignContactFromPhone(
                        contact.number,
                        true
                    )
                }
            }
        } else {
            // Contact.getMe runs on the app executor rather than during binding, and its result is
            // posted back to the UI thread before touching views.
            if (adapter.self != null && !adapter.self!!.existsInDatabase()) {
                // The holder can be recycled for another message before the background lookup
                // returns. Capturing the id here lets the UI callback drop a result that no longer
                // belongs to this row.
                val boundId = holder.messageId
                MessagingApp.getApplication().mExecutor.execute(object : Runnable {
                    override fun run() {
                        val self = Contact.getMe(false, false)
                        // With no activity the fetched contact is never applied, and the avatar
                        // keeps whatever it showed before.
                        if (activity != null) {
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    if (holder.messageId != boundId) return
                                    if (holder.avatarView != null) holder.avatarView!!.setImageDrawable(
                                        self.getAvatar(
                                            holder.avatarView!!.context, null
                                        )
                                    )
                                    if (holder.avatarView != null) holder.avatarView!!.setContactName(self.name)
                                    if (holder.avatarView != null) holder.avatarView!!.assignContactUri(self.uri)
                                }
                            })
                        }
                    }
                })
            } else {
                // When adapter.self is null, the avatar image, name and contact URI are all set to
                // null, clearing what a recycled row showed.
                if (holder.avatarView != null) holder.avatarView!!.setImageDrawable(
                    if (adapter.self != null) adapter.self!!.getAvatar(
                        holder.avatarView!!.context, null
                    ) else null
                )
                if (holder.avatarView != null) holder.avatarView!!.setContactName(if (adapter.self != null) adapter.self!!.name else null)
                if (holder.avatarView != null) {
                    holder.avatarView!!.assignContactUri(if (adapter.self != null) adapter.self!!.uri else null)
                }
            }
        }
    }

    // Chooses a status word or a formatted time, then optionally adds the sender. A sending
    // message shows the sending status only if it isn't scheduled, expiring or disappearing, so a
    // pending scheduled message still shows its time. A failed outgoing message shows the failed
    // status. When useSender is true and the message is incoming with a non-empty from, the time
    // and sender are combined through message_timestamp_format.
    fun bindTimestamp(holder: MessageListViewHolder, message: Message, useSender: Boolean) {
        val messageTimestamp: String
        messageTimestamp = if (message.isSending && !message.isScheduledMessage // If for scheduled message
            && !message.isExpiring // If for expiring message
            && !message.isDisappearing // If for disappearing message
        ) {
            holder.timestamp.context.getString(R.string.status_sending)
        } else if (message.isOutgoingMessage && message.isFailedMessage) {
            holder.timestamp.context.resources.getString(R.string.status_failed)
        } else {
            DateFormatter.getMessageTimestamp(holder.timestamp.context, message.timestamp)
        }

        if (!useSender || message.isMe || TextUtils.isEmpty(message.from)) {
            holder.timestamp.text = messageTimestamp
        } else {
            holder.timestamp.text = holder.smsBodyText!!.context.getString(
                R.string.message_timestamp_format,
                messageTimestamp, message.from
            )
        }
    }

    // Loads the image at holder.data into holder.image with a cross-fade, fitted and given rounded
    // corners. DiskCacheStrategy.DATA caches the source data rather than the transformed result,
    // so other sizes can reuse it. Tapping opens FullscreenViewer with the URI and the message id
    // under "msgId".
    fun staticImage(holder: MessageListViewHolder) {
        Glide.with(holder.itemView.context).load(Uri.parse(holder.data))
            .transition(DrawableTransitionOptions.withCrossFade()).apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(holder.image!!.maxHeight, holder.image!!.maxHeight).transform(
                        FitCenter(), RoundedCornersTransformation(holder.mContext, 30, 0)
                    )
            ).into(holder.image!!)

        holder.image!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent: Intent = Intent(holder.itemView.context, FullscreenViewer::class.java)
                // holder.data is read when tapped, not when bound, so a recycled holder opens the
                // message it currently shows.
                intent.setData(Uri.parse(holder.data))
                intent.putExtra("msgId", holder.messageId)
                holder.itemView.context.startActivity(intent)
            }
        })
    }

    // Same flow as staticImage, but decodes the URI as an animated GIF, and first caps the view's
    // maxWidth at the max_gif_width dimension.
    fun animatedGif(holder: MessageListViewHolder) {
        holder.image?.maxWidth = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.max_gif_width)
        Glide.with(holder.itemView.context).asGif().load(Uri.parse(holder.data))
            .transition(DrawableTransitionOptions.withCrossFade()).apply(
                RequestOptions()
                    .override(holder.image!!.maxHeight, holder.image!!.maxHeight).diskCacheStrategy(
                        DiskCacheStrategy.DATA
                    ).transform(
                        FitCenter(), RoundedCornersTransformation(holder.mContext, 30, 0)
                    )
            ).into(holder.image!!)
        holder.image!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent: Intent = Intent(holder.itemView.context, FullscreenViewer::class.java)
                intent.setData(Uri.parse(holder.data))
                intent.putExtra("msgId", holder.messageId)
                holder.itemView.context.startActivity(intent)
            }
        })
    }

    // Loads a frame of the video as a bitmap into a custom target, showing the play icon as both
    // placeholder and error drawable. Below Lollipop, VectorDrawableCompat inflates the vector
    // icon, since the framework getDrawable can't load vector resources there. Tapping opens
    // FullscreenViewer like the image binders.
    fun video(holder: MessageListViewHolder, position: Int) {
        val drawable: Drawable?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = holder.itemView.context.getDrawable(R.drawable.ic_play)
        } else {
            drawable = VectorDrawableCompat.create(
                holder.itemView.context.resources, R.drawable.ic_play, holder.itemView.context.theme
            )
        }
        Glide.with(holder.itemView.context).asBitmap().load(Uri.parse(holder.data)).apply(
            RequestOptions().error(drawable).placeholder(drawable).override(holder.image!!.maxHeight, holder.image!!.maxHeight)
                .diskCacheStrategy(DiskCacheStrategy.DATA).transform(
                    FitCenter(), RoundedCornersTransformation(holder.mContext, 30, 0)
                )
        ).into(object : CustomViewTarget<ImageView, Bitmap>(holder.image!!) {
            // The frame goes through ImageUtils.overlayBitmap with the play icon before being set.
            // holder.image is checked again because the callback arrives after an asynchronous
            // load.
            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                ImageUtils.overlayBitmap(holder.itemView.context, bitmap, R.drawable.ic_play)
                if (holder.image != null) holder.image!!.setImageBitmap(bitmap)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {}

            // When Glide clears the request, for example on recycle, the view falls back to the
            // play-icon placeholder so an old frame doesn't stay shown.
            override fun onResourceCleared(placeholder: Drawable?) {
                view.setImageDrawable(placeholder)
            }
        })
        holder.image!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent: Intent = Intent(holder.itemView.context, FullscreenViewer::class.java)
                intent.setData(Uri.parse(holder.data))
                intent.putExtra("msgId", holder.messageId)
                holder.itemView.context.startActivity(intent)
            }
        })
    }

    // Delegates to the holder, passing whether the adapter's view type at this position is
    // non-zero.
    fun audio(holder: MessageListViewHolder, position: Int) {
        holder.bindAudio(
            holder, adapter.getItemViewType(position) != 0, null, null
        )
    }

    // Delegates to the holder with the same non-zero view type flag; tapping the card runs
    // openVcard.
    fun vCard(holder: MessageListViewHolder, position: Int) {
        holder.bindVcard(holder, adapter.getItemViewType(position) != 0, object : View.OnClickListener {
            override fun onClick(v: View) {
                openVcard(holder)
            }
        }, null)
    }

    // Parses holder.data as vCard text and inserts the first card as a device contact. Only
    // failures inside insertContact are caught, and they are just printed.
    private fun openVcard(holder: MessageListViewHolder) {
        val card = Ezvcard.parse(holder.data).first()
        val operations: ContactOperations = ContactOperations(holder.mContext)
        try {
            operations.insertContact(card)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Sets the type label. The checks run in order: scheduled, expiring, disappearing, type 11
    // (note label), then the messageType string. The first match wins, so a scheduled message
    // never shows its transport label. Each write is skipped when message_type is null. When
    // messageType matches none of the listed strings, the label keeps its previous text.
    @SuppressLint("SetTextI18n")
    fun bindType(holder: MessageListViewHolder, message: Message) {
        if (message.isScheduledMessage) {
            // The delay value is formatted three ways: as a future timestamp here, with
            // getAdvFeatureTimeStamp for expiring messages, and as a relative seconds, minutes or
            // hours span for disappearing ones.
            val futureTime: String = DateFormatter.generateFutureTimestamp(message.delayAdvanced)
            val toShow: String = holder.mContext!!.getString(R.string.draft_label, futureTime)
            if (holder.message_type != null) {
                holder.message_type!!.setText(toShow)
            }
        } else if (message.isExpiring) {
            val toShow: String = holder.mContext!!.getString(
                R.string.explode_label, DateFormatter.getAdvFeatureTimeStamp(message.delayAdvanced)
            )
            if (holder.message_type != null) {
                holder.message_type!!.setText(toShow)
            }
        } else if (message.isDisappearing) {
            val toShow: String = holder.mContext!!.getString(
                R.string.disappearing_label,
                DateFormatter.getRelativeSecOrMinOrHour(message.delayAdvanced)
            )
            if (holder.message_type != null) {
                holder.message_type!!.setText(toShow)
            }
        } else if (message.type == 11) {
            if (holder.message_type != null) {
                holder.message_type!!.setText(holder.mContext!!.getString(R.string.type_note))
            }
        } else {
            if (message.messageType.equals("rcs") || message.messageType.equals("dm")) {
                if (holder.message_type != null) {
                    holder.message_type!!.setText(holder.mContext!!.getString(R.string.rcs_message_label))
                }
            } else if (message.messageType.equals("whatsapp") || message.messageType.equals("line")) {
                val importType: ImportType
                importType = if (message.messageType.equals("whatsapp")) {
                    ImportType.WhatsApp
                } else {
                    ImportType.LINE
                }

                // Sizes in dp converted to pixels. The 3 dp radius also serves as view padding, 5
                // dp is the span's inner padding, and 10 dp is the shadow blur radius.
                val radius = Units.dpToPx(holder.mContext!!, 3)
                val padding = Units.dpToPx(holder.mContext!!, 5)

                val elevation = Units.dpToPx(holder.mContext!!, 10)

                val drawableColor: Int = if (importType == ImportType.WhatsApp)
                    ContextCompat.getColor(holder.mContext!!, R.color.whatsapp_color) else ContextCompat.getColor(
                    holder.mContext!!, R.color.line_color
                )
                val backgroundColor = BackgroundRoundedColorSpan(
                    drawableColor, radius, padding
                )

                val importApp: String = holder.mContext!!.getResources().getString(
                    if (importType == ImportType.WhatsApp) R.string.whatsapp_imported_label else R.string.line_imported_label
                )
                // Bold style, a primary-dark text colour and the rounded background in WhatsApp or
                // LINE colour each span the whole label, turning it into a coloured badge.
                val spannableSmsMessage = SpannableStringBuilder(importApp)
                spannableSmsMessage.setSpan(StyleSpan(Typeface.BOLD), 0, spannableSmsMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableSmsMessage.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            holder.mContext!!, R.color.text_primary_dark
                        )
                    ), 0, spannableSmsMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableSmsMessage.setSpan(
                    backgroundColor, 0, spannableSmsMessage.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                if (holder.message_type != null) holder.message_type!!.setShadowLayer(elevation.toFloat(), 0f, 0f, 0)
                // The view padding reuses the 3 dp radius on every side.
                if (holder.message_type != null) holder.message_type!!.setPadding(
                    radius,
                    radius, radius, radius
                )
                if (holder.message_type != null) holder.message_type!!.setText(spannableSmsMessage)
            } else if (message.messageType.equals("sms")) {
                if (holder.message_type != null) holder.message_type!!.setText(holder.mContext!!.getString(R.string.text_message_label))
            } else if (message.messageType.equals("mms")) {
                if (holder.message_type != null) holder.message_type!!.setText(holder.mContext!!.getString(R.string.mms_label))
            }
        }
    }

    // Shows at most one of the delivered and sent markers, since they need outgoing messages of
    // type 4 and type 1 respectively. The details indicator appears for type 5 whatever the
    // direction. Each indicator is hidden in every other case, so a recycled row never keeps a
    // stale one.
    fun bindIndicators(holder: MessageListViewHolder, message: Message) {
        if (message.isOutgoingMessage && message.type == 4) {
            if (holder.mDeliveredIndicator != null) holder.mDeliveredIndicator!!.setVisibility(View.VISIBLE)
        } else {
            if (holder.mDeliveredIndicator != null) holder.mDeliveredIndicator!!.setVisibility(View.GONE)
        }

        if (message.isOutgoingMessage && message.type == 1) {
            if (holder.mSentIndicator != null) holder.mSentIndicator!!.setVisibility(View.VISIBLE)
        } else {
            if (holder.mSentIndicator != null) holder.mSentIndicator!!.setVisibility(View.GONE)
        }

        if (message.type == 5) {
            if (holder.mDetailsIndicator != null) holder.mDetailsIndicator!!.setVisibility(View.VISIBLE)
        } else {
            if (holder.mDetailsIndicator != null) holder.mDetailsIndicator!!.setVisibility(View.GONE)
        }

        // The flag state and its code are both read from the raw holder.data. Codes 1 to 7 each
        // pick a drawable. For any other code the indicator is still made visible, keeping
        // whatever image it had.
        if (SmsHelper.isFlaggedMessage(holder.data)) {
            if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setVisibility(View.VISIBLE)
            val emoji: Int = SmsHelper.getFlagMessage(holder.data)
            if (emoji == 1) {
                if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setImageDrawable(
                    ContextCompat.getDrawable(holder.mContext, R.drawable.ic_like)
                )
            } else if (emoji == 6) {
                if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setImageDrawable(
                    ContextCompat.getDrawable(holder.mContext, R.drawable.ic_angry)
                )
            } else if (emoji == 3) {
                if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setImageDrawable(
                    ContextCompat.getDrawable(holder.mContext, R.drawable.ic_haha)
                )
            } else if (emoji == 5) {
                if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setImageDrawable(
                    ContextCompat.getDrawable(holder.mContext, R.drawable.ic_sad)
                )
            } else if (emoji == 2) {
                if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setImageDrawable(
                    ContextCompat.getDrawable(holder.mContext, R.drawable.ic_love)
                )
            } else if (emoji == 7) {
                if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setImageDrawable(
                    ContextCompat.getDrawable(holder.mContext, R.drawable.ic_add)
                )
            } else if (emoji == 4) {
                if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setImageDrawable(
                    ContextCompat.getDrawable(holder.mContext, R.drawable.ic_wow)
                )
            }
        } else {
            if (holder.mFlagIndicator != null) holder.mFlagIndicator!!.setVisibility(View.GONE)
        }
    }

    // Appends the via text to the existing timestamp text. So it must run after bindTimestamp on
    // each bind, or the suffix repeats on a recycled row. The badge shows "V" for id -2, or the
    // slot number for any id of 0 or more; a null id or any other negative id hides the badge.
    @SuppressLint("SetTextI18n")
    fun bindSimCardSubscription(
        holder: MessageListViewHolder, message: Message
    ) {
        // (id ?: -1) > -1 accepts ids of 0 or more and treats null as -1. The second test admits
        // exactly -2.
        if ((message.simSubscriptionId ?: -1) > -1 || (message.simSubscriptionId != null && message.simSubscriptionId == -2) ) {
            holder.timestamp.text = holder.timestamp.text.toString() + " " + holder.mContext!!.getString(R.string.via_prefix_sub)
            if(message.simSubscriptionId != null && message.simSubscriptionId == -2){
                if (holder.subscriptionText != null) {
                    holder.subscriptionText!!.setText("V")
                }
            }else{
                if (holder.subscriptionText != null) {
                    holder.subscriptionText!!.setText(message.simSubscriptionSlot.toString())
                }
            }
            if (holder.subscriptionView != null) holder.subscriptionView!!.visibility = View.VISIBLE
        } else {
            if (holder.subscriptionView != null) holder.subscriptionView!!.visibility = View.GONE
        }
    }
}
