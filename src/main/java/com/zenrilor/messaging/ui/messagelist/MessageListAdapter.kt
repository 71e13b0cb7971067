/*
 * Binds the rows of a message cursor to RecyclerView holders for one conversation. The cursor is
 * kept by dataProvider and shared by every lookup, so getItemViewType, getItemId and
 * onBindViewHolder each move it to their position before reading. The view type picks the layout,
 * and setupViewHolder applies styling that depends on the type and on preferences once per created
 * holder. onBindViewHolder fills a Message from the current row and passes it to itemBinder for
 * content, avatar, timestamp and indicators, then to stylingHelper for margins, background and
 * colour. Callbacks registered with LiveView re-apply the ripple background and colours when
 * preferences change.
 */
package com.zenrilor.messaging.ui.messagelist

import android.annotation.SuppressLint
import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.provider.ContactsContract
import android.provider.Telephony
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.ui.view.AvatarView
import com.zenrilor.messaging.utils.PhoneUtils
import java.util.regex.Pattern

/**
 * The cursor goes to dataProvider, and the fragment's activity is cast to CACompatActivity for the
 * base adapter.
 */
class MessageListAdapter(
    messages: Cursor, highlight: Pattern?,
    private val fragment: MessageListFragment
) :
    RecyclerCursorAdapter<MessageListViewHolder, Message>(fragment.activity as CACompatActivity?) {
    /**
     * stylingHelper and timestampHeight are built during construction and read this value, so the
     * lazy value is resolved then.
     */
    private val  activity by lazy{fragment.activity}
    private val itemBinder = MessageListItemBinder(this)
    val dataProvider = MessageListDataProvider(this, fragment, messages)

    /**
     * Contact for the device owner's own number, looked up on first access.
     */
    val self by lazy { Contact.get(PhoneUtils.getYourPhoneNumber(fragment.activity), true, false) }
    private val linkApplier = MessageLinkPreviewApplier(fragment)
    private val stylingHelper = MessageListStylingHelper(activity)

    /**
     * Computed once as a text size from FontManager plus 8, in sp, converted to pixels. For
     * example, if the size is 12, the height is the pixel value of 20sp.
     */
    private var timestampHeight = Units.spToPx(activity,FontManager.getTextSize(activity, 3)+8.toFloat())

    fun getMessages() = dataProvider.messages

    /**
     * Type 0 gets the received layout, 5 the info layout and 11 the note layout. Every other
     * value, including 1 and the -1 error value from getItemViewType, gets the sent layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageListViewHolder {
        val resId = when (viewType) {
            0 -> R.layout.adapter_received_layout
            5 -> R.layout.message_info
            11 -> R.layout.message_note
            else -> R.layout.adapter_sent_layout
        }
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(resId, parent, false)
        return setupViewHolder(view, viewType)
    }

    /**
     * Runs once per created holder, so it only styles what depends on the view type and on current
     * preferences. Styling that changes per row is done in onBindViewHolder.
     */
    private fun setupViewHolder(view: View, viewType: Int): MessageListViewHolder {
        val holder = MessageListViewHolder(fragment, view, viewType, mContext)

        // Info rows have no bubble, and their text uses the primary text colour for the
        // background.
        if (viewType == 5) {
            holder.smsBodyText?.setBackground(null)
            holder.smsBodyText?.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        } else if (viewType == 11) {
            // Note rows use secondary text on the neutral bubble, tinted yellow with SRC_ATOP.
            holder.smsBodyText?.setTextColor(mContext.resources.getColor(R.color.theme_light_text_secondary))
            holder.smsBodyText?.setBackgroundResource(ThemeManager.getNeutralBubbleRes())
            try {
                // A NullPointerException thrown while tinting is swallowed, so the holder is still
                // returned with an untinted bubble.
                holder.smsBodyText?.getBackground()?.setColorFilter(
                    mContext.resources.getColor(R.color.yellow_notes),
                    PorterDuff.Mode.SRC_ATOP
                )
            } catch (e: NullPointerException) {
            }
        } else if (viewType == 0) {
            // The text is treated as sitting on a coloured bubble only when the bubble style is
            // not the "none" style and the received colour differs from the neutral colour.
            holder.smsBodyText?.setOnColorBackground(
                !CAPreferences.getString(CAPreference.BUBBLES_STYLE)
                    .equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, ignoreCase = true)
                        && ThemeManager.getReceivedBubbleColor() != ThemeManager.getNeutralBubbleColor()
            )
            // Uses the bubble shape with an avatar unless received avatars are hidden. Passing
            // false selects the received resources.
            holder.smsBodyText?.setBackgroundResource(
                getBubbleBackgroundResource(
                    !CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED),
                    false
                )
            )
            try {
                holder.smsBodyText?.getBackground()?.setColorFilter(
                    ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP
                )
            } catch (e: NullPointerException) {
            }

            // With received avatars hidden, the body, MMS view and image get a 70px right margin.
            // Their gone-start margins are zeroed because the avatar they anchor to becomes GONE.
            if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) {
                (holder.smsBodyText?.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
                (holder.smsBodyText?.getLayoutParams() as ConstraintLayout.LayoutParams).goneStartMargin =
                    0
                (holder.mMmsView?.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
                (holder.mMmsView?.getLayoutParams() as ConstraintLayout.LayoutParams).goneStartMargin =
                    0
                (holder.image?.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
                (holder.image?.getLayoutParams() as ConstraintLayout.LayoutParams).goneStartMargin =
                    0
                (holder.indicatorsContainer?.getLayoutParams() as ConstraintLayout.LayoutParams).goneStartMargin =
                    0
                holder.avatarView?.setVisibility(View.GONE)
            }
        } else {
            // The sent branch mirrors the received one, using the sent bubble colour and the
            // HIDE_AVATAR_SENT preference.
            holder.smsBodyText?.setOnColorBackground(
                !CAPreferences.getString(CAPreference.BUBBLES_STYLE)
                    .equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, ignoreCase = true)
                        && ThemeManager.getSentBubbleColor() != ThemeManager.getNeutralBubbleColor()
            )
            holder.smsBodyText?.setBackgroundResource(
                getBubbleBackgroundResource(
                    !CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT), true
                )
            )
            // The delivered and flag indicators are tinted only for sent rows, in the secondary
            // text colour.
            holder.mDeliveredIndicator?.setColorFilter(
                ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP
            )
            holder.mFlagIndicator?.setColorFilter(
                ThemeManager.getTextOnBackgroundSecondary(),
                PorterDuff.Mode.SRC_ATOP
            )
            try {
                holder.smsBodyText?.getBackground()?.setColorFilter(
                    ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP
                )
            } catch (e: NullPointerException) {
            }

            // The avatar on a sent row always stands for the user's own profile.
            holder.avatarView?.setContactName(AvatarView.ME)
            holder.avatarView?.assignContactUri(ContactsContract.Profile.CONTENT_URI)

            // This mirrors the received case on the other side: a 70px left margin, with the
            // gone-end margins zeroed.
            if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) {
                (holder.smsBodyText?.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(70, 0, 0, 0)
                (holder.smsBodyText?.getLayoutParams() as ConstraintLayout.LayoutParams).goneEndMargin =
                    0
                (holder.mMmsView?.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(70, 0, 0, 0)
                (holder.mMmsView?.getLayoutParams() as ConstraintLayout.LayoutParams).goneEndMargin =
                    0
                (holder.image?.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(70, 0, 0, 0)
                (holder.image?.getLayoutParams() as ConstraintLayout.LayoutParams).goneEndMargin =
                    0
                (holder.indicatorsContainer?.getLayoutParams() as ConstraintLayout.LayoutParams).goneEndMargin =
                    0
                holder.avatarView?.setVisibility(View.GONE)
            }
        }

        // Timestamp and type labels sit outside the bubble, so they always use plain-background
        // colours.
        holder.timestamp.setOnColorBackground(false)
        holder.message_type?.setOnColorBackground(false)

        // Body text uses FontManager font index 1 with a normal style.
        holder.smsBodyText?.setTypeface(
            FontManager.getFont(
                mContext, 1
            ), Typeface.NORMAL
        )

        // Each holder registers with this adapter as owner for BACKGROUND changes. A refresh swaps
        // in the current ripple background.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {
            override fun refresh(key: String?) {
                holder.itemView.background = ThemeManager.getRippleBackground()
            }
        })

        return holder
    }

    /**
     * Maps the pair to one of four bubble resources. For example, showAvatar=false and me=true
     * give the sent alternate resource.
     */
    fun getBubbleBackgroundResource(showAvatar: Boolean, me: Boolean): Int = when {
        showAvatar && me -> ThemeManager.getSentBubbleRes()
        showAvatar -> ThemeManager.getReceivedBubbleRes()
        me -> ThemeManager.getSentBubbleAltRes()
        else -> ThemeManager.getReceivedBubbleAltRes()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MessageListViewHolder, position: Int) {
        // If moving the cursor throws IllegalStateException, the fragment goes back and the holder
        // is left unbound.
        try {
            dataProvider.messages.moveToPosition(position)
        } catch (e: IllegalStateException) {
            fragment.onBackPressed()
            return
        }

        // A new Message is built for each bind from the row just selected, so it must follow
        // moveToPosition.
        val message = Message()

        message.fillFromCursor(dataProvider.messages)

        // Stores the row data and the click listener on the holder. The holder handles both click
        // and long click.
        holder.mData = message
        holder.mContext = mContext
        holder.mClickListener = mItemClickListener
        holder.itemView.setOnClickListener(holder)
        holder.itemView.setOnLongClickListener(holder)
        holder.messageId = message.id

        holder.mimeType = message.mimeType
        holder.data = message.data
        holder.setMessageTime(message.timestamp)
        holder.setSim(message.simPhoneNumber)
        holder.setSimSubscriptionId(message.simSubscriptionId)
        holder.setSimSubscriptionSlot(message.simSubscriptionSlot)
        holder.setMessageType(message.messageType)

        val mimeType = message.mimeType
        // A text/plain row shows its body and link previews and hides the image. Any other type
        // hides the body and goes to one media binder. Types that match no binder are only logged.
        if (mimeType == MimeType.TEXT_PLAIN) {
            itemBinder.bindBody(holder, position)
            linkApplier.apply(holder, message)
            itemBinder.setGone(holder.image)
        } else {
            itemBinder.setGone(holder.smsBodyText)

            if (MimeType.isStaticImage(message.mimeType)) {
                itemBinder.staticImage(holder)
            } else if (MimeType.isVideo(message.mimeType) == true) {
                itemBinder.video(holder, position)
            } else if (message.mimeType == MimeType.IMAGE_GIF) {
                itemBinder.animatedGif(holder)
            } else if (MimeType.isAudio(message.mimeType) == true) {
                itemBinder.audio(holder, position)
            } else if (MimeType.isVcard(message.mimeType) == true) {
                itemBinder.vCard(holder, position)
            } else {
                Log.v("MessageListAdapter", "unused mime type: " + message.mimeType)
            }

            // The image view stays visible only for static images, video and GIF. Audio, vCard and
            // unmatched types hide it.
            if (!MimeType.isStaticImage(message.mimeType)
                && MimeType.isVideo(message.mimeType) != true
                && message.mimeType != MimeType.IMAGE_GIF
            ) {
                itemBinder.setGone(holder.image)
            } else {
                itemBinder.setVisible(holder.image)
            }
        }

        val activity = this.activity
        val argManager = fragment.getArgManager()
        // A null argument manager counts as a non-group conversation.
        val isGroup = argManager?.isGroup == true
        val phone = fragment.getArgManager()?.phoneNumbers
        itemBinder.bindAvatar(this, holder, message, activity, isGroup, phone)
        itemBinder.bindTimestamp(holder, message, fragment.getArgManager()?.isGroup == true)
        itemBinder.bindType(holder, message)
        itemBinder.bindSimCardSubscription(holder, message)
        itemBinder.bindIndicators(holder, message)
        // Receives the shared cursor and this position before the styling calls below.
        stylingHelper.calculateAdjacentItems(dataProvider.messages, position)

        val view = holder.itemView
        stylingHelper.setMargins(view)
        stylingHelper.setBackground(holder.smsBodyText, message.mimeType)
        stylingHelper.applyTimestampHeight(holder, timestampHeight, fragment.getArgManager()?.isGroup == true)
        stylingHelper.applyColor(this, message, holder)

        // The callback keeps this bind's message and holder, so a refresh recolours the row for
        // the data last bound to it.
        holder.setLiveViewCallback(object : LiveView {
            override fun refresh(key: String?) {
                stylingHelper.applyColor(this@MessageListAdapter, message, holder)
            }
        })

        // Visibility is decided again on every bind because holders are recycled. The avatar is
        // hidden when stylingHelper says so or when the preference for that direction hides it,
        // and is shown otherwise.
        if (message.isMe) {
            if (stylingHelper.hideContactAvatar
                || CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT))
                itemBinder.setGone(holder.avatarView)
            else
                itemBinder.setVisible(holder.avatarView)
        } else {
            if (stylingHelper.hideContactAvatar
                || CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED))
                itemBinder.setGone(holder.avatarView)
            else
                itemBinder.setVisible(holder.avatarView)
        }
    }

    /**
     * Any exception while reading the count makes the list report 0 rows.
     */
    override fun getItemCount(): Int = try { dataProvider.messages.count } catch (e: Exception) { 0 }

    /**
     * Reads the row's "type" column and folds it into layout types. Values 1, 2 and 8 become 1,
     * the sent layout. Values 0 and 9 become 0, the received layout. Other values pass through, so
     * 5 and 11 keep their layouts. An exception returns -1.
     */
    override fun getItemViewType(position: Int): Int {
        val messageType: Int = try {
            dataProvider.messages.moveToPosition(position)
            dataProvider.messages.getInt(dataProvider.messages.getColumnIndex("type"))
        } catch (e: Exception) { return -1 }
        return when (messageType) {
            2, 8, 1 -> 1

            0, 9 -> 0

            else -> messageType
        }
    }

    /**
     * The row's SMS _ID column is the item id, or -1 if the read fails.
     */
    override fun getItemId(position: Int): Long {
        return try {
            dataProvider.messages.moveToPosition(position)
            dataProvider.messages.getLong(dataProvider.messages.getColumnIndex(Telephony.Sms._ID))
        } catch (e: Exception) { -1 }
    }
    /**
     * The new cursor and the RecyclerView are passed on to dataProvider.
     */
    fun addMessage(recycler: RecyclerView, newMessages: Cursor) = dataProvider.addMessage(recycler, newMessages)
    override fun getItem(position: Int): Message {
        TODO("Not yet implemented")
    }
}
