/*
 * Binds one conversation row and redraws it when a contact changes. onUpdate picks an avatar name,
 * an address line and an avatar, based on the recipient count and on whether the updated contact
 * is one of the recipients. It then posts the view writes to the UI thread. Group images are
 * decoded on the app executor and applied only if the holder still shows the same conversation.
 * formatMessage builds the address line, adding a grey message count and a theme-coloured draft
 * marker.
 */
package com.zenrilor.messaging.ui.conversationlist;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.data.ConversationLegacy;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.ClickyViewHolder;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Serves as the contact-change listener; a null argument to onUpdate means a full refresh rather
 * than a change to one contact.
 */
public class ConversationListViewHolderLegacy extends ClickyViewHolder<Conversation> implements Contact.UpdateListener {

    @BindView(R.id.addressText)
    CATextView addressText;
    @BindView(R.id.snippetText)
    MAEmojiTextView snippetView;
    @BindView(R.id.timeText)
    CATextView timeText;
    @BindView(R.id.conversation_list_unread)
    TextView unreadView;
    @BindView(R.id.conversation_list_error)
    ImageView errorIndicator;
    @BindView(R.id.conversation_list_muted)
    ImageView mutedView;
    @BindView(R.id.conversation_list_pinned)
    ImageView pinnedView;
    @BindView(R.id.parentLayout)
    ConstraintLayout parentLayout;
    @BindView(R.id.new_mei_message_gif_view)
    BallView meiMessageUnreadView;
    @BindView(R.id.convo_thumbnail)
    GifImageView convoThumbnail;


    /**
     * These three are looked up directly rather than through the ButterKnife binding, so only the
     * constructor sets them.
     */
    protected View root;
    protected AvatarView mAvatarView;
    protected AppCompatImageView mSelected;

    public ConversationListViewHolderLegacy(AppCompatActivity context, View root) {
        super(context, root);
        this.root = root;
        // Fills the annotated fields through ConversationListViewHolderLegacy_ViewBinding; every
        // lookup there is a required one, so a layout lacking any of those ids fails here.
        ButterKnife.bind(this, root);

        mAvatarView = root.findViewById(R.id.avatar_view);
        mSelected = root.findViewById(R.id.selected);
    }

    @Override
    public void onUpdate(Contact updated) {
        // If the updated contact belongs to no recipient, name and address stay empty and update
        // stays false, so nothing is redrawn.
        String name = "";
        String address = "";
        Drawable avatarDrawable = null;
        boolean update = false;

        if (mData.getRecipients().size() == 1) {   // single recipient
            Contact met = mData.getRecipients().get(0);

            // The row changes only on a full refresh or when the update's number matches this
            // recipient under PhoneNumberUtils.compare, which compares numbers loosely rather than
            // as exact strings.
            if (updated == null || PhoneNumberUtils.compare(met.getNumber(), updated.getNumber())) {
                name = "" + met.getName();
                address = mData.getThreadName().toString();
                avatarDrawable = met.getAvatar(mContext, null);
                update = true;
                // A contact saved on the device links the avatar by URI and number; an unknown
                // number is linked by number alone.
                if (met.existsInDatabase()) {
                    mAvatarView.assignContactUri(met.getUri());
                    mAvatarView.assignContactFromPhonePersonality(met.getNumber());
                } else {
                    mAvatarView.assignContactFromPhone(met.getNumber(), true);
                }
            }
        } else if (mData.getRecipients().size() > 1 && updated == null) {
            /* Group chat */
            name = "" + mData.getRecipients().size();
            // For a group, the avatar name is the recipient count as text (four members give "4")
            // and the address line is the thread name.
            address = mData.getThreadName().toString();
            update = true;
            // The group image is decoded on the executor because createFromPath reads a file. The
            // result is posted back to the UI thread. An empty path or a failed decode gives null,
            // which leaves the avatar cleared. The clear is queued before the decode starts, so it
            // cannot land after the decoded image.
            final Conversation boundData = mData;
            mContext.runOnUiThread(() -> mAvatarView.setImageDrawable(null));
            MessagingApp.messagingApp.mExecutor.execute(() -> {
                String imageUrl = boundData.getGroupImage();
                Drawable drawable = null;
                if (!imageUrl.isEmpty()) {
                    drawable = Drawable.createFromPath(imageUrl);
                }
                Drawable finalDrawable = drawable;
                mContext.runOnUiThread(() -> {
                    // mData is compared by reference with the conversation captured before the
                    // decode, so an image finishing after the holder was rebound is dropped
                    // instead of appearing on the wrong row.
                    if (finalDrawable != null && mData == boundData) {
                        mAvatarView.setImageDrawable(finalDrawable);
                    }
                });
            });
            // A group has no single contact, so the avatar's contact link is cleared; this runs on
            // the calling thread right after the decode is queued.
            mAvatarView.assignContactUri(null);
        } else if (mData.getRecipients().size() > 1 && updated != null) {
            // group chat with an existing contact updated that is part of the group chat
            mAvatarView.assignContactUri(null);
            // Only the first member whose number matches the update triggers a redraw, and the
            // loop then breaks.
            for (Contact met : mData.getRecipients()) {
                // compare to find who was updated that's a member of the group
                if (PhoneNumberUtils.compare(met.getNumber(), updated.getNumber())) {
                    name = "" + mData.getRecipients().size();
                    address = mData.getThreadName().toString();
                    update = true;
                    final Conversation boundData = mData;
                    mContext.runOnUiThread(() -> mAvatarView.setImageDrawable(null));
                    MessagingApp.messagingApp.mExecutor.execute(() -> {
                        String imageUrl = boundData.getGroupImage();
                        Drawable drawable = null;
                        if (!imageUrl.isEmpty()) {
                            drawable = Drawable.createFromPath(imageUrl);
                        }
                        Drawable finalDrawable = drawable;
                        mContext.runOnUiThread(() -> {
                            if (finalDrawable != null && mData == boundData) {
                                mAvatarView.setImageDrawable(finalDrawable);
                            }
                        });
                    });
                    mAvatarView.assignContactUri(null);
                    break;
                }
            }
        } else if (updated != null) {
            // no recipients, contact updated
            address = "";
            name = "";
            mAvatarView.assignContactUri(null);
        } else {  // no recipients and no contact
            // With no recipients on a full refresh, the avatar is named "#" and the address line
            // holds only the count and draft parts.
            mAvatarView.assignContactUri(null);
            address = "";
            name = "#";
            update = true;
        }

        // Built from the thread id on every call; its draft check drives both the draft marker and
        // the snippet's italic style.
        final ConversationLegacy conversation = new ConversationLegacy(mContext, mData.getThreadId());
        if (update) {
            // avatarDrawable is set only in the single-recipient branch, so newAvatar is null for
            // a group.
            final Drawable newAvatar = avatarDrawable;
            final boolean isGroup = mData.getRecipients().size() > 1;
            final String newName = name;
            final String newSnippet = address;
            mContext.runOnUiThread(()->{
                // A group's avatar was cleared before its image decode, so it is not set here.
                if (newAvatar != null || !isGroup) {
                    mAvatarView.setImageDrawable(newAvatar);
                }
                mAvatarView.setContactName(newName);
                addressText.setText(formatMessage(mData, conversation, newSnippet));
                // Style 0 is Typeface.NORMAL, so the snippet returns from italic once the draft is
                // gone.
                snippetView.setTypeface(Typeface.create(snippetView.getTypeface(), conversation.hasDraft() ? Typeface.ITALIC : 0));
            });
        }
    }

    private CharSequence formatMessage(Conversation data, ConversationLegacy conversation, CharSequence snippet) {
        SpannableStringBuilder formatted = new SpannableStringBuilder(snippet);

        // Example: with a snippet of length 5 and 12 messages, the formatted count is appended and
        // indices 5 to the new end turn grey; a single message adds nothing.
        if (data.getMessageCount() > 1 && CAPreferences.getBoolean(CAPreference.MESSAGE_COUNT)) {
            int formattedCountLength = formatted.length();
            formatted.append(mContext.getResources().getString(R.string.message_count_format, String.valueOf(data.getMessageCount())));
            formatted.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.grey_light)),
                    formattedCountLength, formatted.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (conversation.hasDraft()) {
            // The separator is appended before draftPrefixLength is read, so only the draft text
            // takes the theme colour.
            formatted.append(mContext.getResources().getString(R.string.draft_separator));
            int draftPrefixLength = formatted.length();
            formatted.append(mContext.getResources().getString(R.string.has_draft));
            formatted.setSpan(new ForegroundColorSpan(ThemeManager.getColor()), draftPrefixLength, formatted.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return formatted;
    }
}
