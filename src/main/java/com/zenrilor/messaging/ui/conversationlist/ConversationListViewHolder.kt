/*
 * Binds one conversation row in the list and redraws it when contact data changes. As a
 * Contact.UpdateListener, onUpdate asks resolveContact for the avatar drawable, avatar name and
 * title, and resolveContact also points the avatar view at a contact or clears it. The visual
 * changes are then posted to the UI thread. formatMessage builds the title text, adding a grey
 * message count and a theme-coloured draft label when they apply. mData must be bound before
 * onUpdate runs, because every path dereferences it with !!.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.telephony.PhoneNumberUtils
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ContactList
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.ClickyViewHolder
import com.zenrilor.messaging.ui.view.AvatarView
import com.zenrilor.messaging.ui.view.BallView
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAEmojiTextView

import kotlin.text.Regex

import pl.droidsonroids.gif.GifImageView

class ConversationListViewHolder(context: AppCompatActivity?, view: View) : ClickyViewHolder<Conversation>(context, view), Contact.UpdateListener
{
    // Each view is looked up on first access only, so findViewById runs at most once per field for
    // this holder.
    val addressText: CATextView? by lazy { itemView.findViewById(R.id.addressText) }
    val snippetView: MAEmojiTextView? by lazy { itemView.findViewById(R.id.snippetText) }
    val timeText: CATextView by lazy { itemView.findViewById(R.id.timeText) }
    val unreadView: TextView by lazy { itemView.findViewById(R.id.conversation_list_unread) }
    val errorIndicator: ImageView by lazy { itemView.findViewById(R.id.conversation_list_error) }
    val mutedView: ImageView by lazy { itemView.findViewById(R.id.conversation_list_muted) }
    val pinnedView: ImageView by lazy { itemView.findViewById(R.id.conversation_list_pinned) }
    val parentLayout: ConstraintLayout by lazy { itemView.findViewById(R.id.parentLayout) }
    val mAvatarView: AvatarView? by lazy { itemView.findViewById(R.id.avatar_view) }
    val meiMessageUnreadView: BallView by lazy { itemView.findViewById(R.id.new_mei_message_gif_view) }
    val convoThumbnail: GifImageView by lazy { itemView.findViewById(R.id.convo_thumbnail) }
    val mSelected: AppCompatImageView by lazy { itemView.findViewById(R.id.selected) }

    val root: View by lazy { view }

    override fun onUpdate(updated: Contact?)
    {
        val resolved = resolveContact(updated)
        // The legacy conversation is built from the thread id only to check for a draft, which
        // both the title label and the snippet typeface depend on.
        @Suppress("DEPRECATION") val conversationLegacy = ConversationLegacy(mContext, mData!!.id)
        if (resolved != null)
        {
            val (drawable, avatarName, title) = resolved
            // View changes are posted through runOnUiThread, so they happen on the UI thread even
            // when onUpdate is called from another thread.
            mContext.runOnUiThread {
                mAvatarView?.setImageDrawable(drawable)
                mAvatarView?.setContactName(avatarName)
                addressText!!.text = formatMessage(mData!!, conversationLegacy, title!!)
                // Typeface.create keeps the snippet's current family and switches only the style,
                // italic while a draft exists.
                snippetView!!.typeface = Typeface.create(snippetView!!.typeface, if (conversationLegacy.hasDraft()) Typeface.ITALIC else Typeface.NORMAL)
            }
        }
    }

    // Returns the avatar drawable, avatar name and thread title, or null when the update doesn't concern this conversation
    private fun resolveContact(updated: Contact?): Triple<Drawable?, String, String?>?
    {
        // One-to-one thread, resolved through the single contact for its number.
        if (!mData!!.isGroup)
        {
            val contact = Contact.get(mData!!.phoneNumbers, false, false)
            // Redraw on a general refresh or when the updated contact is this thread's contact;
            // PhoneNumberUtils.compare matches numbers that differ only in formatting.
            if (updated != null && !PhoneNumberUtils.compare(contact.number, updated.number)) return null
            val drawable = contact.getAvatar(mContext, null)
            val avatarName = "" + contact.name
            val title = mData!!.title
            // A contact found in the database links the avatar through its contact URI; otherwise
            // the avatar is linked by phone number alone.
            if (contact.existsInDatabase())
            {
                mAvatarView?.assignContactUri(contact.uri)
                mAvatarView?.assignContactFromPhonePersonality(contact.number)
            } else
                mAvatarView?.assignContactFromPhone(contact.number, true)
            return Triple(drawable, avatarName, title)
        } else if (mData!!.isGroup && updated == null)
        {
            // For groups the avatar name is the member count. For example, "111, 222, 333" splits
            // on ", " into three entries, so the avatar name is "3".
            val avatarName = "" + mData!!.phoneNumbers.split(Regex(", ")).toTypedArray().size
            val title = mData!!.title
            mAvatarView?.assignContactUri(null)
            return Triple(null, avatarName, title)
        } else if (mData!!.isGroup && updated != null)
        {
            mAvatarView?.assignContactUri(null)
            // On a specific update, the group row is redrawn only if one of its members matches
            // the updated number; otherwise null leaves the row untouched.
            ContactList.getByNumbers(listOf(*mData!!.phoneNumbers.split(Regex(", ")).toTypedArray()), false).firstOrNull { r -> PhoneNumberUtils.compare(r.number, updated.number) } ?: return null
            val avatarName = "" + mData!!.phoneNumbers.split(Regex(", ")).toTypedArray().size
            val title = mData!!.title
            mAvatarView?.assignContactUri(null)
            return Triple(null, avatarName, title)
        } else if (updated != null)
        {
            mAvatarView?.assignContactUri(null)
            return null
        } else
        {
            mAvatarView?.assignContactUri(null)
            return Triple(null, "#", "")
        }
    }

    private fun formatMessage(conversation: Conversation, conversationLegacy: ConversationLegacy, groupName: String): CharSequence
    {
        val builder = SpannableStringBuilder(groupName)
        // The count is added only when the thread has more than one message and the preference is
        // on.
        if (conversation.messageCount > 1 && CAPreferences.getBoolean(CAPreference.MESSAGE_COUNT))
        {
            // The start index is taken before appending, so the grey span covers only the count.
            // With a title of "Ann", the span starts at 3 and runs to the new end.
            val length = builder.length

            builder.append(mContext.resources.getString(R.string.message_count_format, conversation.messageCount.toString()))
            // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start takes the colour,
            // and text added at its end does not.
            builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.grey_light)), length, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        if (conversationLegacy.hasDraft())
        {
            // The separator is appended before the start index is read, so only the draft label
            // takes the theme colour.
            builder.append(mContext.resources.getString(R.string.draft_separator))
            val length = builder.length
            builder.append(mContext.resources.getString(R.string.has_draft))
            builder.setSpan(ForegroundColorSpan(ThemeManager.getColor()), length, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        return builder
    }
}
