/*
 * Turns a cursor of SMS and MMS rows into RecyclerView rows, picking an incoming or outgoing
 * bubble layout for each row and filling the holder with body text, link previews, timestamp, type
 * label, avatar, indicators and MMS attachments. Every lookup goes through getItem, which moves
 * the one shared cursor to a position and asks a MessageItemCache for the item. changeCursor
 * rebuilds that cache and the column map, so it must receive a valid cursor before any row is
 * read. Grouping choices (avatar, bubble tip, timestamp) compare each row with the row above or
 * below it, so one bind moves the cursor several times. Contact, incognito and PDU work runs on
 * the app executor and posts back to the UI thread, where the result is applied only if the holder
 * still shows the same message.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.mms.service_alt.SubscriptionIdChecker;
import com.android.mms.transaction.TransactionService;
import com.android.mms.util.DownloadManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.MediaModel;
import com.zenrilor.messaging.model.SlideModel;
import com.zenrilor.messaging.model.TextModel;
import com.zenrilor.messaging.model.VCardModel;
import com.zenrilor.messaging.submanagement.SubscriptionUtils;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.base.BackgroundRoundedColorSpan;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.CursorUtils;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.LinkifyUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.PhoneUtils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.whatsapp.ImportType;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds the messages of a conversation from a cursor to the message list.
 */
public class MessageListAdapterLegacy extends RecyclerCursorAdapter<MessageListViewHolderLegacy, MessageItem> {

    /**
     * Set from outside through setIsGroupConversation and read only by bindTimestamp, which
     * appends the sender's contact to the time of received messages when this is true.
     */
    private boolean mIsGroupConversation = false;
    /**
     * Search pattern supplied by the caller; it is not applied here directly but handed to every
     * MessageItemCache built in changeCursor.
     */
    private final Pattern mSearchHighlighter;
    // These patterns will be used to see if the message contains any image/google maps/ web url
    // in order to process the message in a special way.
    // there can be more than one urls, we will just consider the first one to display the attachment.
    private static final Pattern urlImagePattern = Pattern.compile("\\b(https?:\\/\\/\\S+(?:png|jpe?g|gif)\\S*)\\b",
            Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the scheme, so bindBody takes the link from start(1) to the end of the match;
     * group 5 is the run of digits, dots, commas and minus signs ending in "z", which bindBody
     * passes on as the map data.
     */
    private static final Pattern urlGoogleMapPattern = Pattern.compile("\\b(http|https):\\/\\/(www\\.)?google\\" +
                    ".com(\\.\\w*)?\\/maps\\/(place\\/" +
                    "[^@]*)?@([0123456789\\.,-]*z)(\\/data=" +
                    "[\\!:\\.\\-0123456789abcdefmsx]+)?",
            Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * The optional leading "(" sits outside group 1, so cutting from start(1) leaves an enclosing
     * parenthesis out of the extracted link.
     */
    private static final Pattern urlWebPattern = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)" +
                    "[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]",
            Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Message list items cache.  This keeps recently used/viewed messages around so
     * the expensive formatting of MMS message details doesn't have to occur
     * each time a message is bound to a view.  The cache key is the message type combined
     * with the message id.
     */
    private MessageItemCache mMessageItemCache;
    /**
     * Column indices for the current cursor; stays null until changeCursor receives a valid
     * cursor, and getItem, getItemId, getItemViewType and getCursorForItem all read through it.
     */
    private MessageColumns.ColumnsMap mColumnsMap;
    /**
     * Own avatar, given to outgoing holders only when they are created in setupViewHolder; holders
     * created before the background profile lookup finishes keep the earlier drawable.
     */
    private Drawable myProfileDrawable;
    /**
     * Contact for the user's own number; may be replaced by the profile contact from the executor
     * thread started in the constructor.
     */
    private Contact self;
    /**
     * The item bound most recently to any holder, used by onBindViewHolder to tell whether the
     * same message id is being bound again.
     */
    private MessageItem mMessageItem;

    /**
     * Resolves the user's own contact synchronously from the configured number and takes its
     * avatar at once. When that contact is not in the contacts database, the device profile is
     * looked up on the executor and its avatar replaces the first one later on the UI thread.
     */
    public MessageListAdapterLegacy(CACompatActivity context, Pattern highlight) {
        super(context);

        mContext.getResources();
        mContext.getPrefs();

        mSearchHighlighter = highlight;

        // Both flags are passed through to Contact.get as they stand; the number comes from
        // getYourPhoneNumber, which may hand back the default placeholder.
        self = Contact.get(getYourPhoneNumber(), true, true);

        // The avatar set right after this block is used immediately; the background branch only
        // overwrites it once the profile contact is known.
        if (!self.existsInDatabase()) {
            MessagingApp.getApplication().mExecutor.execute(() -> {
                self = Contact.getMe(true, false);
                mContext.runOnUiThread(() -> {
                    // Set the profile picture
                    myProfileDrawable = self.getAvatar(mContext, null);
                });
            });
        }
        myProfileDrawable = self.getAvatar(mContext, null);
    }

    /**
     * Returns the stored account number, and only when that number matches the default does it try
     * the number the system reports. If that is not possible, or the system returns nothing, the
     * default is written back to preferences and re-read, so callers get a non-blank value as long
     * as preferences keep it. Example: stored default, permission granted, system returns "  " →
     * trim makes it empty → the default is stored and returned.
     */
    private String getYourPhoneNumber() {
        String defaultAccountAddress = "+0000000000";
        String accountAddress = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);

        // PhoneNumberUtils.compare matches numbers loosely rather than by exact string equality,
        // so formatting differences from the default still count as the default.
        if (PhoneNumberUtils.compare(defaultAccountAddress, accountAddress)) {
            // Without READ_PHONE_STATE the system number cannot be read, so accountAddress keeps
            // the stored default value.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("MessageListAdapter", "READ_PHONE_STATE permission not granted, asking for it...");
            } else {
                Log.d("MessageListAdapter", "READ_PHONE_STATE permission granted, getting the phone number from the system..");
                // Use the phone number known to the system
                accountAddress = PhoneUtils.getMyPhoneNumber(mContext);
            }
            // Covers a system lookup that yields null or blank; the value is then reset and
            // re-read from preferences rather than returned as is.
            if (accountAddress == null || accountAddress.trim().isEmpty()) {
                CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, defaultAccountAddress);
                accountAddress = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            }
        }
        return accountAddress;
    }

    /**
     * Called by the owning screen; the value only affects how bindTimestamp formats received
     * messages.
     */
    void setIsGroupConversation(boolean isGroupConversation) {
        mIsGroupConversation = isGroupConversation;
    }

    /**
     * Moves the shared cursor to the position, reads the message type and id, and asks the cache
     * for the item keyed by both. It never returns null: an invalid cursor, a position out of
     * range or a failed column read all raise IllegalStateException, which the grouping helpers
     * catch. As a side effect the cursor is left at this position.
     */
    public MessageItem getItem(int position) {
        if (!mDataValid || !CursorUtils.isValid(mCursor) || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("SAVED: Cursor not initialized or accessing outside of range");
        }
        try {
            String type = mCursor.getString(mColumnsMap.mColumnMsgType);
            long msgId = mCursor.getLong(mColumnsMap.mColumnMsgId);

            MessageItem item;
            // The cache is given the cursor as well, so the cursor must still sit on this row when
            // get runs; nothing may move it between the column reads above and this call.
            item = mMessageItemCache.get(type, msgId, mCursor);
            return item;
        } catch (CursorIndexOutOfBoundsException e) {
            throw new IllegalStateException("FATAL: Cursor not initialized or accessing outside of range");
        }
    }

    /**
     * Stable ids for the RecyclerView: SMS ids are returned as is and MMS ids negated, so SMS 42
     * gives 42 and MMS 42 gives -42. Throws instead of returning a fallback when the data is
     * invalid or the position can't be reached.
     */
    @Override
    public long getItemId(int position) {
        if (!mDataValid) {
            throw new IllegalStateException("Cannot lookup item id when cursor is in invalid state.");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position " + position + " when trying to get an item id");
        }
        String type = mCursor.getString(mColumnsMap.mColumnMsgType);
        long msgId = mCursor.getLong(mColumnsMap.mColumnMsgId);
        // MMS ids are negated so they don't collide with SMS ids
        return type.equals("mms") ? -msgId : msgId;
    }

    /**
     * Walks the whole cursor from the first row and returns it positioned on the row whose id and
     * type both match the item. The returned cursor is the shared one, so the caller must read
     * from it before anything else moves it; when no row matches, null is returned and the cursor
     * is left past the last row.
     */
    Cursor getCursorForItem(MessageItem item) {
        if (CursorUtils.isValid(mCursor) && mCursor.moveToFirst()) {
            do {
                long current = mCursor.getLong(mColumnsMap.mColumnMsgId);
                String type = mCursor.getString(mColumnsMap.mColumnMsgType);
                if (current == item.mMsgId && type != null && type.equals(item.mType)) {
                    return mCursor;
                }
            } while (mCursor.moveToNext());
        }
        return null;
    }

    /**
     * Null until changeCursor has seen a valid cursor.
     */
    MessageColumns.ColumnsMap getColumnsMap() {
        return mColumnsMap;
    }

    @Override
    public MessageListViewHolderLegacy onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);

        final int layout;
        final boolean isOutgoingMessage;

        // View type 0 is an incoming message, anything else is outgoing
        switch (viewType) {
            case 0:
                layout = R.layout.adapter_inbox_layout;
                isOutgoingMessage = false;
                break;
            default:
                layout = R.layout.adapter_outbox_layout;
                isOutgoingMessage = true;
                break;
        }
        // attachToRoot is false because the RecyclerView adds the row view itself.
        final View view = inflater.inflate(layout, parent, false);
        return setupViewHolder(view, isOutgoingMessage);
    }

    /**
     * Decides direction from the box column: the SMS type column for SMS rows, the MMS message box
     * column for everything else. Example: an SMS with type 2 returns 1 (outgoing layout), an MMS
     * with box 1 returns 0. If the cursor is invalid or the position can't be reached, 1 is
     * returned.
     */
    @Override
    public int getItemViewType(int position) {
        if (CursorUtils.isValid(mCursor) && mCursor.moveToPosition(position)) {
            String type = mCursor.getString(mColumnsMap.mColumnMsgType);
            int boxId;
            if ("sms".equals(mCursor.getString(mColumnsMap.mColumnMsgType))) {
                boxId = mCursor.getInt(mColumnsMap.mColumnSmsType);
            } else {
                boxId = mCursor.getInt(mColumnsMap.mColumnMmsMessageBox);
            }
            // Boxes 0 and 1 are incoming messages, every other box is outgoing
            if ("sms".equals(type)) {
                if (boxId != 1 && boxId != 0) {
                    return 1;
                }
            } else {
                if (boxId != 0 && boxId != 1) {
                    return 1;
                }
            }
            return 0;
        }
        return 1;
    }

    /**
     * Applies the styling that depends only on direction, once per holder rather than per bind:
     * bubble drawable and tint, indicator tints, own avatar for outgoing rows and fixed margins
     * when avatars are hidden. bindGrouping later swaps the bubble drawable and decides avatar
     * visibility per message.
     */
    private MessageListViewHolderLegacy setupViewHolder(View view, boolean isOutgoingMessage) {
        final MessageListViewHolderLegacy holder = new MessageListViewHolderLegacy(mContext, view);

        if (isOutgoingMessage) {
            // The text view is told it sits on a coloured bubble unless the bubble style
            // preference is the "none" style or the sent colour equals the neutral colour.
            boolean tintBubble = !CAPreferences.getString(CAPreference.BUBBLES_STYLE)
                    .equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_NONE_STYLE)
                    && ThemeManager.getSentBubbleColor() != ThemeManager.getNeutralBubbleColor();
            holder.SMSBodyText.setOnColorBackground(tintBubble);
            holder.SMSBodyText.setBackgroundResource(ThemeManager.getSentBubbleAltRes());
            try {
                // SRC_ATOP paints the sent colour over the drawable's visible pixels only, keeping
                // the bubble shape.
                holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            } catch (NullPointerException e) {
                // The bubble may have no background
            }
            holder.SMStimeText.setOnColorBackground(false);

            holder.mDeliveredIndicator.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP);
            holder.mFlagIndicator.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP);

            // Outgoing holders start with the user's own avatar and profile URI; bindAvatar later
            // replaces these only when the self contact exists in the database.
            holder.avatarView.setImageDrawable(myProfileDrawable);
            holder.avatarView.setContactName(AvatarView.ME);
            holder.avatarView.assignContactUri(ContactsContract.Profile.CONTENT_URI);

            // The 70 is passed straight to setMargins, so it is raw pixels; zeroing goneEndMargin
            // stops the layout reserving extra space for the avatar once it is GONE.
            if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) {
                // Use a fixed start margin so the hidden avatar doesn't affect
                // the padding of the bubble, only on sent bubbles
                ((ConstraintLayout.LayoutParams) holder.SMSBodyText.getLayoutParams()).setMargins(70, 0, 0, 0);
                ((ConstraintLayout.LayoutParams) holder.SMSBodyText.getLayoutParams()).goneEndMargin = 0;
                ((ConstraintLayout.LayoutParams) holder.mMmsView.getLayoutParams()).setMargins(70, 0, 0, 0);
                ((ConstraintLayout.LayoutParams) holder.mMmsView.getLayoutParams()).goneEndMargin = 0;
                ((ConstraintLayout.LayoutParams) holder.mSpaceIndicator.getLayoutParams()).goneEndMargin = 0;
            }
        } else {
            // Same rule as for sent bubbles, but compared against the received colour.
            boolean tintBubble = !CAPreferences.getString(CAPreference.BUBBLES_STYLE)
                    .equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_NONE_STYLE)
                    && ThemeManager.getReceivedBubbleColor() != ThemeManager.getNeutralBubbleColor();
            holder.SMSBodyText.setOnColorBackground(tintBubble);
            holder.SMSBodyText.setBackgroundResource(ThemeManager.getReceivedBubbleAltRes());
            try {
                holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            } catch (NullPointerException e) {
                // The bubble may have no background
            }
            holder.SMStimeText.setOnColorBackground(false);

            holder.mDeliveredIndicator.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP);
            holder.mFlagIndicator.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP);

            // Mirror of the sent case: a fixed 70-pixel end margin, and the start margins used
            // when the avatar is GONE are zeroed.
            if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) {
                // Use a fixed end margin so the hidden avatar doesn't affect the
                // padding of the bubble, only on received bubbles
                ((ConstraintLayout.LayoutParams) holder.SMSBodyText.getLayoutParams()).setMargins(0, 0, 70, 0);
                ((ConstraintLayout.LayoutParams) holder.SMSBodyText.getLayoutParams()).goneStartMargin = 0;
                ((ConstraintLayout.LayoutParams) holder.mMmsView.getLayoutParams()).setMargins(0, 0, 70, 0);
                ((ConstraintLayout.LayoutParams) holder.mMmsView.getLayoutParams()).goneStartMargin = 0;
                ((ConstraintLayout.LayoutParams) holder.mSpaceIndicator.getLayoutParams()).goneStartMargin = 0;
            }
        }

        // Every holder starts with the avatar hidden; bindGrouping shows it only on the first
        // message of a group.
        holder.avatarView.setVisibility(View.GONE);

        // Font slot 1 in the normal style; bindType switches it to italic for system messages on
        // each bind.
        holder.SMSBodyText.setTypeface(FontManager.getFont(mContext, 1), Typeface.NORMAL);

        // Update the row background when the background preference changes
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, (key) ->
                holder.mRoot.setBackground(ThemeManager.getRippleBackground()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MessageListViewHolderLegacy holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("Cannot bind view holder when cursor is in invalid state.");
        }
        // getItem throws rather than returning null, so the retry below only runs if the cache
        // itself yields null.
        MessageItem currentItem = getItem(position);
        if (currentItem == null) {
            currentItem = getItem(position);
            if (currentItem == null) {
                return;
            }
        }
        // Compares with whichever holder was bound last, not with this holder's previous content;
        // the result is handed to bindMmsView.
        boolean isRepeat = mMessageItem != null && mMessageItem.mMsgId == currentItem.mMsgId;
        mMessageItem = currentItem;
        holder.mData = currentItem;
        holder.mContext = mContext;
        holder.mClickListener = mItemClickListener;

        holder.mRoot.setOnClickListener(holder);
        holder.mRoot.setOnLongClickListener(holder);

        // Default to normal presenter
        holder.mPresenter = null;

        // An MMS whose slideshow is not loaded yet skips these binds; bindMmsView registers a PDU
        // callback that runs them once the slideshow arrives.
        boolean isMms = !currentItem.isSms() && currentItem.mSlideshow != null;
        boolean isSms = currentItem.isSms();

        // Grouping runs before bindBody and bindTimestamp, and bindGrouping's call to
        // bindIndicators sets the delivery text and indicator after the timestamp visibility.
        if (isMms || isSms) {
            bindGrouping(holder, currentItem);
            bindBody(holder, currentItem);
            bindTimestamp(holder, currentItem);
            bindType(holder, currentItem);
            bindAvatar(holder, currentItem);
        }
        // Any row that is not SMS, including notification indications, goes through the MMS
        // attachment path.
        if (!currentItem.isSms()) {
            bindMmsView(holder, currentItem, isRepeat);
        }

        // 130 is an MMS notification indication
        if (currentItem.mMessageType == 130) {
            bindNotifInd(holder, currentItem);
        } else {
            // The download controls are inflated lazily and may still be null; when present they
            // are hidden so a recycled holder does not keep them from a notification row.
            if (holder.mDownloadButton != null) {
                holder.mDownloadButton.setVisibility(View.GONE);
                holder.mDownloadingLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For other senders the contact lookup runs on the executor and its result is applied on the
     * UI thread only if the holder still holds this exact item, since the holder may have been
     * rebound meanwhile. For the user's own messages the self contact is used only when it exists
     * in the database; otherwise the avatar set at holder creation stays.
     */
    private void bindAvatar(MessageListViewHolderLegacy holder, final MessageItem currentItem) {
        if (!currentItem.isMe()) {
            MessagingApp.getApplication().mExecutor.execute(() -> {
                Contact contact = Contact.get(currentItem.mAddress, true, true);
                mContext.runOnUiThread(() -> {
                    if (holder.avatarView != null && holder.mData == currentItem) {
                        holder.avatarView.setImageDrawable(contact.getAvatar(mContext, null));
                        holder.avatarView.setContactName(contact.getName());
                        // Saved contacts get their content URI; unknown numbers are assigned by
                        // phone number so the avatar can still offer to look them up.
                        if (contact.existsInDatabase()) {
                            holder.avatarView.assignContactUri(contact.getUri());
                        } else {
                            holder.avatarView.assignContactFromPhone(contact.getNumber(), true);
                        }
                    }
                });
            });
        } else {
            if (self.existsInDatabase()) {
                if (holder.avatarView != null) {
                    holder.avatarView.setImageDrawable(self.getAvatar(mContext, null));
                    holder.avatarView.setContactName(self.getName());
                    holder.avatarView.assignContactUri(self.getUri());
                }
            }
        }
    }

    /**
     * Shows downloading state or a manual download button for an MMS notification. Status 0 and
     * 128 show "downloading" only when auto-download is on and mobile data is not suspended,
     * otherwise they fall through to the button; 129 and 136 always show "downloading"; any other
     * status shows the button.
     */
    private void bindNotifInd(final MessageListViewHolderLegacy holder, final MessageItem msgItem) {
        holder.clearMMS();
        // In every branch that returns early, the delivered and details indicators are hidden, the
        // same as after the button is set up below.
        switch (msgItem.getMmsDownloadStatus()) {
            case 0:
            case 128:
                boolean autoDownload = DownloadManager.getInstance().isAuto();
                // DATA_SUSPENDED from TelephonyManager means data is connected but cannot pass
                // traffic, so an automatic download would not progress.
                int dataState = MessagingApp.getApplication().getTelephonyManager().getDataState();
                if (autoDownload && dataState != TelephonyManager.DATA_SUSPENDED) {
                    // Downloads will auto start. Show downloading as the status.
                    showDownloadingAttachment(holder);
                    holder.mDeliveredIndicator.setVisibility(View.GONE);
                    holder.mDetailsIndicator.setVisibility(View.GONE);
                    return;
                }
                break;
            case 129:
            case 136:
                showDownloadingAttachment(holder);
                holder.mDeliveredIndicator.setVisibility(View.GONE);
                holder.mDetailsIndicator.setVisibility(View.GONE);
                return;
        }
        // If not already downloading, give the user the choice to download the message.
        holder.inflateDownloadControls();
        holder.mDownloadingLabel.setVisibility(View.GONE);
        holder.mDownloadButton.setVisibility(View.VISIBLE);
        holder.mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initiate the message download.
                holder.mDownloadingLabel.setVisibility(View.VISIBLE);
                holder.mDownloadButton.setVisibility(View.GONE);
                // Asks TransactionService to fetch the message at this URI, with type 1 passed as
                // the transaction type extra.
                Intent intent = new Intent(mContext, TransactionService.class);
                intent.putExtra("uri", msgItem.mMessageUri.toString());
                intent.putExtra("type", 1);
                mContext.startService(intent);
                // Marking the message with 136 makes the next bind of this row take the
                // downloading branch above instead of showing the button again.
                DownloadManager.getInstance().markState(msgItem.mMessageUri, 136);
            }
        });
        // Hide the indicators while the download controls are shown
        holder.mDeliveredIndicator.setVisibility(View.GONE);
        holder.mDetailsIndicator.setVisibility(View.GONE);
    }

    /**
     * Inflates the controls first because the label and button may not exist yet on a freshly
     * recycled holder.
     */
    private void showDownloadingAttachment(MessageListViewHolderLegacy holder) {
        holder.inflateDownloadControls();
        holder.mDownloadingLabel.setVisibility(View.VISIBLE);
        holder.mDownloadButton.setVisibility(View.GONE);
    }

    /**
     * Method will bind the group types of views
     * It will determine whether the sender of the current index and the one preceding it or following it are of
     * the same type.
     * If so, it can hide the view ie. the avatar, the sent time, and have more condensed bubble spacing
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    private void bindGrouping(MessageListViewHolderLegacy holder, final MessageItem currentItem) {
        //Area used for grouping changes in the RecyclerView Items
        long msgId = currentItem.getMessageId();
        if (mContext == null || mContext.isDestroyed() || mContext.isFinishing() || !CursorUtils.isValid(mCursor)) {
            // MessageList resources are gone. Normal close condition.
            return;
        }

        if (holder.mData == null || holder.mData.getMessageId() != msgId) {
            // Race condition. The cursor must have changed after we calculated the position of the
            // message item. Return and skip this update altogether. A later update should
            // come for this holder from another notification.
            return;
        }

        // The position is read from the holder, so it reflects the adapter's current layout rather
        // than the position passed to onBindViewHolder.
        int holderPosition = holder.getAdapterPosition();

        boolean isPendingMessage = false;
        // Check whether the last item was just sent or received, so the timestamps are faded out
        if (holderPosition == getItemCount() - 2) {
            MessageItem lastItem = getItem(getItemCount() - 1);
            isPendingMessage = lastItem.isSending() && lastItem.isMe() && currentItem.isMe() ||
                    !lastItem.isMe() && !currentItem.isMe() &&
                            (System.currentTimeMillis() - lastItem.mDate) <= (2 * 1000);
        }

        // The avatar appears only on the first message of a group, as judged against the row
        // above; the hide-avatar preferences are checked again here per direction.
        final boolean shouldShowAvatar = shouldShowAvatar(currentItem, holderPosition);

        if (currentItem.isMe()) {
            if (holder.avatarView != null) {
                holder.avatarView.setVisibility(
                        shouldShowAvatar && !CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT) ?
                                View.VISIBLE : View.GONE);
            }
        } else {
            if (holder.avatarView != null) {
                holder.avatarView.setVisibility(
                        shouldShowAvatar && !CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED) ?
                                View.VISIBLE : View.GONE);
            }
        }

        // Uses the same grouping test as the avatar but ignores the hide-avatar preferences, so
        // bubble tips still mark group starts when avatars are hidden.
        final boolean showBubbleTip = shouldShowBubbleTip(currentItem, holderPosition);
        // Setting a new background resource drops the colour filter applied in setupViewHolder, so
        // the tint below must be reapplied on every bind.
        holder.SMSBodyText.setBackgroundResource(getBubbleBackgroundResource(showBubbleTip, currentItem.isMe()));
        // Handle the colors of the body
        try {
            // Outside multi-select, and for unselected rows inside it, bubbles get their plain
            // colour. A selected row gets its colour lightened twice when the colour is dark and
            // darkened twice when it is light, so the selection stays visible on either kind of
            // theme.
            if (!isInMultiSelectMode()) {
                if (currentItem.isMe()) {
                    holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(),
                            PorterDuff.Mode.SRC_ATOP);
                }
            } else if (!isSelected(currentItem.getMessageId())) {
                if (currentItem.isMe()) {
                    holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(),
                            PorterDuff.Mode.SRC_ATOP);

                }
            } else {
                if (currentItem.isMe()) {
                    if (ColorUtils.isDark(ThemeManager.getSentBubbleColor())) {
                        holder.SMSBodyText.getBackground().setColorFilter(ColorUtils.doubleLighten(
                                ThemeManager.getSentBubbleColor()), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        holder.SMSBodyText.getBackground().setColorFilter(ColorUtils.doubleDarken(
                                ThemeManager.getSentBubbleColor()), PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    if (ColorUtils.isDark(ThemeManager.getReceivedBubbleColor())) {
                        holder.SMSBodyText.getBackground().setColorFilter(ColorUtils.doubleLighten(
                                ThemeManager.getReceivedBubbleColor()), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        holder.SMSBodyText.getBackground().setColorFilter(ColorUtils.doubleDarken(
                                ThemeManager.getReceivedBubbleColor()), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        } catch (NullPointerException e) {
            // A bubble with no background is recorded and skipped rather than stopping the bind.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // ---------------------------------------------------------
        // Handle the timestamps for the view, should it be shown or hidden for this item
        final boolean showTimestamp = shouldShowTimestamp(currentItem, holderPosition);
        try {
            // Check if we need to show the sim icon
            final boolean showSubscription;
            // The SIM chip is considered only when the checker reports that subscription ids can
            // be used.
            if (SubscriptionIdChecker.getInstance(mContext).canUseSubscriptionId()) {
                MessageItem nextMessage = null;
                // The row below is read to compare subscriptions; if it can't be loaded,
                // nextMessage stays null and counts as subscription -1.
                if (holder.getAdapterPosition() != getItemCount() - 1) {
                    try {
                        nextMessage = getItem(holderPosition + 1);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                // The chip shows on the last row, or where both this row and the next have known
                // subscriptions that differ, and in both cases only if the device has other
                // subscriptions. Example: this row 1, next row 2 → shown; this row 1, next row -1
                // → shown only on the last row.
                int nextSubId = nextMessage == null ? -1 : nextMessage.mSubscriptionId;
                // Show our sim details on the last message or if our sub-id is different
                // from that of the message below us.
                showSubscription = (holder.getAdapterPosition() == getItemCount() - 1 ||
                        (nextSubId != -1 && currentItem.mSubscriptionId != -1 &&
                                nextSubId != currentItem.mSubscriptionId))
                                && SubscriptionUtils.hasOtherSubscriptions(mContext);
            } else {
                showSubscription = false;
            }

            // Non-pending rows switch visibility at once. For a pending row that should hide its
            // timestamp, the five views fade and slide out over 200 ms after the fragment's scroll
            // delay instead of vanishing.
            if (!isPendingMessage) {
                holder.SMStimeText.setVisibility(showTimestamp ?
                        View.VISIBLE : View.GONE);
                holder.SMStypeText.setVisibility(showTimestamp ?
                        View.VISIBLE : View.GONE);
                holder.SMSdeliveryText.setVisibility(showTimestamp ?
                        View.VISIBLE : View.GONE);
                holder.mDeliveredIndicator.setVisibility(showTimestamp ?
                        View.VISIBLE : View.GONE);
                holder.mSpaceIndicator.setVisibility(showTimestamp ?
                        View.VISIBLE : View.GONE);
            } else {

                if (showTimestamp) {
                    holder.SMStimeText.setVisibility(View.VISIBLE);
                    holder.SMStypeText.setVisibility(View.VISIBLE);
                    holder.SMSdeliveryText.setVisibility(View.VISIBLE);
                    holder.mDeliveredIndicator.setVisibility(View.VISIBLE);
                    holder.mSpaceIndicator.setVisibility(View.VISIBLE);
                } else {
                    ViewUtil.fadeSlideOut(holder.SMStimeText, 200, View.GONE, MessageListFragmentLegacy.DELAY_TO_SCROLL);
                    ViewUtil.fadeSlideOut(holder.SMStypeText, 200, View.GONE, MessageListFragmentLegacy.DELAY_TO_SCROLL);
                    ViewUtil.fadeSlideOut(holder.SMSdeliveryText, 200, View.GONE, MessageListFragmentLegacy.DELAY_TO_SCROLL);
                    ViewUtil.fadeSlideOut(holder.mDeliveredIndicator, 200, View.GONE, MessageListFragmentLegacy.DELAY_TO_SCROLL);
                    ViewUtil.fadeSlideOut(holder.mSpaceIndicator, 200, View.GONE, MessageListFragmentLegacy.DELAY_TO_SCROLL);
                }
            }

            // A virtual subscription forces the chip on regardless of the neighbour test above.
            if (showSubscription || SubscriptionUtils.hasVirtualSubscription()) {
                // Ids of 0 or more, and -2, are shown as stored; any other id falls back to the
                // default SMS subscription, and if that is -1 too the chip is hidden.
                if (currentItem.mSubscriptionId > -1 || currentItem.mSubscriptionId == -2) {
                    holder.subscriptionPrefix.setVisibility(View.VISIBLE);
                    holder.subscriptionView.setVisibility(View.VISIBLE);
                    holder.subscriptionView.setSubscriptionId(currentItem.mSubscriptionId);
                } else {
                    int subscriptionId = SubscriptionUtils.getDefaultSmsSubscription(mContext);
                    if (subscriptionId != -1) {
                        holder.subscriptionPrefix.setVisibility(View.VISIBLE);
                        holder.subscriptionView.setVisibility(View.VISIBLE);
                        holder.subscriptionView.setSubscriptionId(subscriptionId);
                    } else {
                        holder.subscriptionPrefix.setVisibility(View.GONE);
                        holder.subscriptionView.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.subscriptionPrefix.setVisibility(View.GONE);
                holder.subscriptionView.setVisibility(View.GONE);
            }
            // Update the delivery, details and flag indicators of the item
            bindIndicators(holder, currentItem);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


        // Reapplies the plain sent or received colour when the holder's live-view callback fires,
        // so theme changes recolour a bound bubble without a full rebind; the selected-state
        // shading above is not recomputed here.
        holder.setLiveViewCallback(preferences -> {
            try {
                if (currentItem.isMe()) {
                    holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.SMSBodyText.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(),
                            PorterDuff.Mode.SRC_ATOP);
                }
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
    }

    /**
     * Four-way choice: the tipped drawable for the first bubble of a group and the alternate
     * drawable for bubbles that follow, each in its sent or received form.
     */
    private int getBubbleBackgroundResource(boolean showBubbleTip, boolean isSentByMe) {
        if (showBubbleTip && isSentByMe) {
            return ThemeManager.getSentBubbleRes();
        } else if (showBubbleTip) {
            return ThemeManager.getReceivedBubbleRes();
        } else if (isSentByMe) {
            return ThemeManager.getSentBubbleAltRes();
        } else {
            return ThemeManager.getReceivedBubbleAltRes();
        }
    }

    /**
     * Returns true when this row starts a new group compared with the row above. The first row
     * never shows one, and neither do rows whose direction hides avatars or that are still
     * sending. A new group starts on a different contact, a different message kind, a different
     * box, or a gap of at least the delay in minutes. Example: delay "60" gives 3,600,000 ms, so a
     * row 65 minutes after the previous one returns true.
     */
    private boolean shouldShowAvatar(MessageItem currentItem, int position) {
        if (position <= 0) {
            return false;
        } else if (currentItem.isMe() && CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) {
            return false;
        } else if (!currentItem.isMe() && CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) {
            return false;
        } else if (currentItem.isSending()) {
            // Bypass a potential race condition.
            return false;
        } else {
            try {
                // Moves the shared cursor to the row above; getItem throws on a bad cursor, which
                // the outer catch turns into false.
                MessageItem previousItem = getItem(position - 1);
                if (previousItem == null) {
                    return false;
                }
                // A previous MMS whose slideshow is not loaded yet never starts a group here; once
                // it loads, bindMmsView notifies the row below so this test runs again.
                boolean previousItemIsSms = previousItem.isSms() || previousItem.mSlideshow != null;
                if (!previousItemIsSms) {
                    return false;
                }
                if (messagesFromDifferentPeople(currentItem, previousItem)) {
                    return true;
                } else if (messagesFromDifferentPlatform(currentItem, previousItem)) {
                    return true;
                }
                try {
                    // The preference holds minutes as text; if it doesn't parse, it is reset to
                    // "60" and the same comparison runs again with the new value.
                    final int delay =
                            Integer.parseInt(CAPreferences.getString(CAPreference.TIMESTAMPS_DELAY)) * 60 * 1000;
                    if (currentItem.getBoxId() != previousItem.getBoxId() ||
                            (currentItem.mDate - previousItem.mDate) >= delay) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // Reset an invalid delay preference to the default
                    CAPreferences.setString(CAPreference.TIMESTAMPS_DELAY, "60");
                    final int delay =
                            Integer.parseInt(CAPreferences.getString(CAPreference.TIMESTAMPS_DELAY)) * 60 * 1000;
                    if (currentItem.getBoxId() != previousItem.getBoxId() ||
                            (currentItem.mDate - previousItem.mDate) >= delay) {
                        return true;
                    }
                }
                return false;
            } catch (IllegalStateException | StaleDataException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * The same rules as shouldShowAvatar except that the hide-avatar preferences are not
     * consulted, so the two can differ only when a direction's avatars are hidden.
     */
    private boolean shouldShowBubbleTip(MessageItem currentItem, int position) {
        if (position <= 0) {
            return false;
        } else if (currentItem.isSending()) {
            // Bypass a potential race condition.
            return false;
        } else {
            try {
                MessageItem previousItem = getItem(position - 1);
                if (previousItem == null) {
                    return false;
                }
                boolean previousItemIsSms = previousItem.isSms() || previousItem.mSlideshow != null;
                if (!previousItemIsSms) {
                    return false;
                }
                if (messagesFromDifferentPeople(currentItem, previousItem)) {
                    return true;
                } else if (messagesFromDifferentPlatform(currentItem, previousItem)) {
                    return true;
                }
                try {
                    final int delay =
                            Integer.parseInt(CAPreferences.getString(CAPreference.TIMESTAMPS_DELAY)) * 60 * 1000;
                    if (currentItem.getBoxId() != previousItem.getBoxId() ||
                            (currentItem.mDate - previousItem.mDate) >= delay) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // Reset an invalid delay preference to the default
                    CAPreferences.setString(CAPreference.TIMESTAMPS_DELAY, "60");
                    final int delay =
                            Integer.parseInt(CAPreferences.getString(CAPreference.TIMESTAMPS_DELAY)) * 60 * 1000;
                    if (currentItem.getBoxId() != previousItem.getBoxId() ||
                            (currentItem.mDate - previousItem.mDate) >= delay) {
                        return true;
                    }
                }
                return false;
            } catch (IllegalStateException | StaleDataException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Builds the spannable body as an inline subject line, then the body with its markers
     * stripped, then bold search highlights and smart-link spans. It then runs link detection and
     * attaches at most one preview, in the order image link, map link, web link, smart link; with
     * none of these the holder's MMS area is cleared.
     */
    private void bindBody(@NonNull final MessageListViewHolderLegacy holder, @NonNull final MessageItem item) {
        // A mask of 0 turns off the view's own auto-linking, so only LinkifyUtils and the spans
        // added here create links.
        holder.SMSBodyText.setAutoLinkMask(0);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String body = item.mBody;
        // Notification indications show the message size instead of a body
        if (item.mMessageType == 130) {
            // The size is rounded up to whole kilobytes: 1500 bytes → (1500 + 1023) / 1024 = 2,
            // exactly 1024 → 1, 0 → 0.
            body = mContext.getString(R.string.message_size_label)
                    + ((item.mMessageSize + 1023) / 1024)
                    + mContext.getString(R.string.kilobyte);
        }
        // The cleansed subject may come back empty, in which case no subject line is added.
        String s = MessageUtils.cleanseMmsSubject(mContext, item.mSubject, body);
        if (!TextUtils.isEmpty(s)) {
            builder.append(mContext.getResources().getString(R.string.inline_subject, s));
        }

        Matcher matcherImage;
        Matcher matcherGMap;
        Matcher matcherWeb;
        String urlImage = "";
        String urlMap = "";
        String mapData = "";
        String urlMessage = "";

        // The three link searches run on the body before markers are stripped, and each keeps only
        // its first match.
        if(!TextUtils.isEmpty(body)) {
            matcherImage = urlImagePattern.matcher(body);
            if (matcherImage.find()) {
                // The image link runs from the start of the scheme to the end of the match.
                urlImage = body
                        .subSequence(matcherImage.start(1), matcherImage.end()).toString();
            }
        }

        if(!TextUtils.isEmpty(body)) {
            // Check for the Google Maps Patterns
            matcherGMap = urlGoogleMapPattern.matcher(body);
            if (matcherGMap.find()) {
                // urlMap is the link itself and mapData is the coordinate-and-zoom run captured by
                // group 5.
                urlMap = body
                        .subSequence(matcherGMap.start(1), matcherGMap.end())
                        .toString();
                mapData = body
                        .subSequence(matcherGMap.start(5), matcherGMap.end(5))
                        .toString();
            }
        }
        /*
         * Check for URL pattern and save the matched string in the string variable.
         */
        if(!TextUtils.isEmpty(body)) {
            matcherWeb = urlWebPattern.matcher(body);
            if (matcherWeb.find()) {
                // Cutting from start(1) drops a leading "(" that the pattern allows before the
                // link.
                urlMessage = body
                        .subSequence(matcherWeb.start(1), matcherWeb.end()).toString();
            }
        }

        // Check whether it is a scheduled, expiring, disappearing or imported message
        // and handle the text body appropriately
        if (!TextUtils.isEmpty(body)) {
            // Scheduled, expiring and disappearing bodies keep only the text before the first
            // marker, with anything after it (the timing data) left for bindType. Example:
            // "Hi[Scheduled]X" → "Hi". Element 0 always exists after split. Data and imported
            // bodies instead have their marker removed wherever it appears.
            if (item.isScheduledMessage()) {
                String original = body.split("\\[Scheduled]", -1)[0];
                body = original;
            } else if (item.isExpiringMessage()) {
                String original = body.split("\\[Expire]", -1)[0];
                body = original;

            } else if (item.isDisappearing()) {
                String original = body.split("\\[Disappearing]", -1)[0];
                body = original;
            } else if (item.isDataMessage()) {
                String original = body.replace("[Data Messaging]", "");
                body = original;
            } else if (item.isWhatsAppMessage()) {
                String original = body.replace("[WhatsApp Import]", "");
                body = original;
            } else if (item.isLINEMessage()) {
                String original = body.replace("[LINE Import]", "");
                body = original;
            }

            // Strip the flag marker from the body (if any)
            if(SmsHelper.isFlaggedMessage(body)) {
                body = body.replaceAll("\\[Flag:.]", "");
            }

            builder.append(body);
        }

        // Highlighting runs over the whole builder, subject line included, and every match gets
        // both a bold span and a colour span.
        if (item.mHighlight != null) {
            Matcher m = item.mHighlight.matcher(builder.toString());
            while (m.find()) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.purple_dark)),
                        m.start(), m.end(), 0);
            }
        }

        String finalUrl = "";
        // Each smart-link entry has the form keyword@-target. Every case-insensitive occurrence of
        // the keyword that starts at a word boundary gets a click span that opens the target and
        // an underline, and finalUrl ends up holding the target of the last match. An empty entry
        // resets the stored set to the list from resources.
        if (CAPreferences.getBoolean(CAPreference.IS_ENABLED_SMART_LINKS)) {
            Set<String> smartLink = CAPreferences.getStringSet(CAPreference.SMART_LINKS_LIST);
            try {
                for (String item_ : smartLink) {
                    if (item_.isEmpty()) {
                        Set<String> smartLinkList = CAPreferences.getStringSet(CAPreference.SMART_LINKS_LIST);
                        smartLinkList.clear();
                        smartLinkList.addAll(Arrays.asList(mContext.getResources().getStringArray(R.array.smart_link_list)));
                        CAPreferences.setStringSet(CAPreference.SMART_LINKS_LIST, smartLinkList);
                        continue;
                    }
                    // An entry with no "@-" splits into a single element, so reading index 1
                    // throws ArrayIndexOutOfBoundsException; the catch below then ends the scan,
                    // keeping spans already added.
                    final String[] smartLinkSplit = item_.split("@-");
                    // Pattern.quote makes the keyword match literally, so characters such as "."
                    // or "+" in it are not treated as regex syntax.
                    Pattern highlightJavascript = Pattern.compile("\\b" +
                            Pattern.quote(smartLinkSplit[0]), Pattern.CASE_INSENSITIVE);
                    Matcher m = null;
                    if (highlightJavascript != null) {
                        m = highlightJavascript.matcher(builder.toString());
                        while (m.find()) {
                            finalUrl = smartLinkSplit[1];
                            ClickableSpan span = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(smartLinkSplit[1]));
                                        mContext.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        Console.t(mContext.getString(R.string.not_browser_installed));
                                    }
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    // This turns off the underline ClickableSpan would draw; the
                                    // UnderlineSpan added next to it still underlines the keyword.
                                    ds.setUnderlineText(false);
                                }
                            };

                            builder.setSpan(span, m.start(), m.end(), 0);
                            builder.setSpan(new UnderlineSpan(), m.start(), m.end(), 0);
                        }
                    }
                }
            } catch (ConcurrentModificationException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // Text is only set when there is something to show; for an empty builder the view keeps
        // its old text but is hidden at the end of this method.
        if (!TextUtils.isEmpty(builder)) {
            holder.SMSBodyText.setText(builder);
            try {
                // Any exception from link detection is recorded and swallowed, so one bad body
                // does not stop the rest of the bind.
                LinkifyUtils.addLinks(holder.SMSBodyText);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                String msg = e.getMessage();
                if(msg != null) {
                    if (msg.contains("webview")) {

                    }
                }
            }
        }
        // Check if any of the condition satisfies and show the thumbnail of the image or the element attached.
        if (!urlImage.isEmpty()) {
            // Only one preview is bound, and the first non-empty link in order image, map, web,
            // smart link wins.
            final String imageUrl = urlImage;
            // Bind the actual image url in the below function.
            holder.bindImageAttachments(urlImage, item.isMe(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
                    try {
                        // Try to watch the image.
                        mContext.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Show a toast that the user does not have any browser installed to proceed.
                        Toast.makeText(mContext, mContext.getString(R.string.not_browser_installed),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, holder);
        } else if (!urlMap.isEmpty()) {
            // The map preview gets both the full link and the coordinate run; a click opens the
            // link with ACTION_VIEW, with the same toast fallback.
            final String mapUrl = urlMap;
            // pass on the clicked intent of google map to clicked location in the browser.
            holder.bindMapAttachments(urlMap, mapData, item.isMe(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                    try {
                        // Try to open the location.
                        mContext.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Show a toast that the user does not have any browser installed to proceed.
                        Toast.makeText(mContext, mContext.getString(R.string.not_browser_installed),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, holder);
        } else if (!urlMessage.isEmpty()) {
            // Bind the links found in the body
            holder.bindLinks(body, item.isMe());
        } else if (!finalUrl.isEmpty()) {
            // Bind the smart link url
            holder.bindLinks(finalUrl, item.isMe());
        } else {
            // Else if we donot have any urls at all, clear the download/link binding in the holder.
            holder.clearMMS();
        }
        // For the empty text messages, hide the TextView.
        holder.SMSBodyText.setVisibility(TextUtils.isEmpty(builder) ? View.GONE : View.VISIBLE);
        // The holder handles both clicks and touches on the text, alongside the link spans set
        // above.
        holder.SMSBodyText.setOnClickListener(holder);
        holder.SMSBodyText.setOnTouchListener(holder);
    }

    /**
     * Labels the row with its kind and picks the typeface. For an MMS with attachment type 4 and
     * no body, the text of its slides is used instead; the break leaves only the inner loop, so
     * with several text slides the last one's text is used. Markers are tested in a fixed order,
     * and the first matching rule sets the label.
     */
    private void bindType(MessageListViewHolderLegacy holder, @NonNull MessageItem item) {
        String content = item.mBody;
        if(item.mBody == null && item.isMms() && item.mAttachmentType == 4){
            if(item.mSlideshow != null) {
                // Use the text of the slides as the content
                for (SlideModel slide : item.mSlideshow) {
                    for (MediaModel model : slide) {
                        if (model.isText()) {
                            content = ((TextModel) model).getText();
                            break;
                        }
                    }
                }
            }
        }
        // The incognito check reads a database, so it runs on the executor and the label is set
        // later on the UI thread.
        if (SmsHelper.isDataMessage(content)) {
            MessagingApp.getApplication().mExecutor.execute(() -> {
                boolean isIncognito = new ContactsDatabase(mContext).isIncognito(item.getMessageId());
                mContext.runOnUiThread(() -> {
                    if (isIncognito) {
                        holder.SMStypeText.setText(R.string.incognito_data_message_label);
                    } else if (CAPreferences.getBoolean(CAPreference.IS_RCS_USER)) {
                        holder.SMStypeText.setText(R.string.rcs_message_label);
                    } else {
                        holder.SMStypeText.setText(R.string.rcs_message_label);
                    }
                });
            });
        } else if (SmsHelper.isScheduledMessaging(content)) {
            // Without -1, split drops trailing empty strings, so "Hi[Scheduled]" yields one
            // element and falls back to the default label. Example: "Hi[Scheduled]Tue" gives "Tue"
            // as the draft label argument. The second marker is tried only when the first splits
            // nothing off.
            String[] scheduleSplit = content.split("\\[Scheduled]");
            if (scheduleSplit.length <= 1) scheduleSplit = content.split("\\[Drunk Message]");
            if (scheduleSplit.length > 1) {
                String text = mContext.getString(R.string.draft_label, scheduleSplit[1]);
                holder.SMStypeText.setText(text);
            } else {
                bindDefaultType(holder, item);
            }
        } else if (SmsHelper.isExpiring(content)) {
            // The part after the marker is trimmed, parsed as a long and formatted by
            // DateFormatter; a missing part or a non-number falls back to the plain SMS or MMS
            // label.
            String[] expiringSplit = content.split("\\[Expire]");
            if (expiringSplit.length <= 1) expiringSplit = content.split("\\[Explode Messaging]");
            try {
                String text = mContext.getString(R.string.explode_label,
                        DateFormatter.getAdvFeatureTimeStamp(Long.parseLong(expiringSplit[1].trim())));
                holder.SMStypeText.setText(text);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                bindDefaultType(holder, item);
            }
        } else if (SmsHelper.isDisappearingMessage(content)) {
            // Same shape as the expiring case, but the number is formatted as a relative seconds,
            // minutes or hours value.
            String[] disappearingSplit = content.split("\\[Disappearing]");
            try {
                String text = mContext.getString(
                        R.string.disappearing_label, DateFormatter.getRelativeSecOrMinOrHour(Long.parseLong(disappearingSplit[1].trim())));
                holder.SMStypeText.setText(text);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                bindDefaultType(holder, item);
            }
        } else if (SmsHelper.isWhatsAppImported(content) || SmsHelper.isLINEImported(content)) {
            // Builds a bold chip in the import's own colour with 3 dp padding and a 6 dp corner
            // radius. The padding is also set on the view itself, and the shadow layer is given
            // colour 0, which is fully transparent.
            ImportType importType = SmsHelper.isWhatsAppImported(content) ? ImportType.WhatsApp : ImportType.LINE;
            int padding = dp(3), radius = dp(6);
            BackgroundRoundedColorSpan span = new BackgroundRoundedColorSpan(ContextCompat.getColor(mContext,
                    importType == ImportType.WhatsApp ? R.color.whatsapp_color : R.color.line_color), (float) padding, radius);
            SpannableStringBuilder builder = new SpannableStringBuilder(mContext.getResources()
                    .getString(importType == ImportType.WhatsApp ? R.string.whatsapp_imported_label : R.string.line_imported_label));
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.text_primary_dark)),
                    0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(span, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.SMStypeText.setShadowLayer((float) padding, 0, 0, 0);
            holder.SMStypeText.setPadding(padding, padding, padding, padding);
            holder.SMStypeText.setText(builder);
        } else if (item.isSms()) {
            holder.SMStypeText.setText(R.string.text_message_label);
        } else if (item.isMms()) {
            holder.SMStypeText.setText(R.string.mms_label);
        }
        // System messages are shown in italics; every other message resets to the normal style, so
        // recycled holders don't keep the italics.
        if (SmsHelper.isSystemMessage(content)) {
            holder.SMSBodyText.setTypeface(FontManager.getFont(mContext, 1), Typeface.ITALIC);
        } else {
            holder.SMSBodyText.setTypeface(FontManager.getFont(mContext, 1), Typeface.NORMAL);
        }
    }

    /**
     * Fallback when a marker's extra data can't be read; a row that is neither SMS nor MMS keeps
     * whatever label it already had.
     */
    private void bindDefaultType(MessageListViewHolderLegacy holder, @NonNull MessageItem item) {
        if (item.isSms()) {
            holder.SMStypeText.setText(R.string.text_message_label);
        } else if (item.isMms()) {
            holder.SMStypeText.setText(R.string.mms_label);
        }
    }

    /**
     * Converts dp to pixels by the display density and truncates the fraction. Example: density
     * 2.75 gives 3 dp → 8 px.
     */
    private int dp(int padding) {
        return (int) (padding * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Picks the time text in order: sending status, failed status for outgoing messages, the
     * stored timestamp, then for MMS either a loading label or whatever the view already shows. In
     * group conversations, received messages with a contact have the contact added through the
     * timestamp format string.
     */
    private void bindTimestamp(MessageListViewHolderLegacy holder, @NonNull final MessageItem item) {
        String time = "";
        if (item.isSending()) {
            time = mContext.getString(R.string.status_sending);
        } else if (item.isOutgoingMessage() && item.isFailedMessage()) {
            time = mContext.getResources().getString(R.string.status_failed);
        } else {
            if (item.mTimestamp != null && !item.mTimestamp.equals("")) {
                time = item.mTimestamp;
            } else if (item.isMms()) {
                if (holder.SMStimeText.getText().toString().equals("")) {
                    time = mContext.getString(R.string.loading);
                } else {
                    time = holder.SMStimeText.getText().toString();
                }
            }
        }
        if (mIsGroupConversation && !item.isMe() && !TextUtils.isEmpty(item.mContact)) {
            holder.SMStimeText.setText(mContext.getString(R.string.message_timestamp_format,
                    time, item.mContact));
        } else {
            holder.SMStimeText.setText(time);
        }
    }

    /**
     * Decides whether a row shows its timestamp and indicators. The last row, forced timestamps,
     * any delivery status other than NONE, and failed or sending messages always show; own
     * messages hide when sent timestamps are turned off. Otherwise the row below is compared: a
     * gap of at least the delay, a sending next row with this row older than the delay, or a
     * different contact or message kind shows the time.
     */
    private boolean shouldShowTimestamp(MessageItem currentItem, int position) {
        if (position == getItemCount() - 1) {
            return true;
        } else if (CAPreferences.getBoolean(CAPreference.FORCE_TIMESTAMPS)) {
            return true;
        } else if (currentItem.mDeliveryStatus != MessageItem.DeliveryStatus.NONE) {
            return true;
        } else if (currentItem.isFailedMessage() || currentItem.isSending()) {
            return true;
        } else if(!CAPreferences.getBoolean(CAPreference.SENT_TIMESTAMPS) &&
                currentItem.isMe()){
            return false;
        }
        else {
            try {
                MessageItem nextItem = getItem(position + 1);
                boolean nextIsSending = nextItem.isSending();
                try {
                    final int delay =
                            Integer.parseInt(CAPreferences.getString(CAPreference.TIMESTAMPS_DELAY)) * 60 * 1000;
                    if (nextItem.mDate - currentItem.mDate >= delay) {
                        return true;
                    } else if (nextIsSending && (System.currentTimeMillis() - currentItem.mDate) >= delay) {
                        return true;
                    } else if (messagesFromDifferentPeople(currentItem, nextItem)) {
                        return true;
                    } else if (messagesFromDifferentPlatform(currentItem, nextItem)) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // With a bad delay preference the stored value is reset to "60" and a fixed
                    // 60-minute gap is used. In this path a sending next row shows the timestamp
                    // regardless of age.
                    CAPreferences.setString(CAPreference.TIMESTAMPS_DELAY, "60");
                    if (nextItem.mDate - currentItem.mDate >= 60 * 60 * 1000) {
                        return true;
                    } else if (messagesFromDifferentPeople(currentItem, nextItem)) {
                        return true;
                    } else if (nextIsSending) {
                        return true;
                    } else if (messagesFromDifferentPlatform(currentItem, nextItem)) {
                        return true;
                    }
                }
                return false;
            } catch (IllegalStateException | StaleDataException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // If the next row can't be loaded the timestamp is shown, the opposite of the
                // grouping helpers, which fall back to false.
                return true; // In the case we can't load the message just show the timestamp
            }
        }

    }

    /**
     * Return false if the timestamp sender is the same as the next one
     */
    private boolean messagesFromDifferentPeople(MessageItem currentItem, MessageItem nextItem) {
        // Contacts are compared by string equality; if either side is null the messages count as
        // coming from different people.
        if (currentItem.mContact != null && nextItem.mContact != null) {
            return !currentItem.mContact.equals(nextItem.mContact);
        }
        return true;
    }

    /**
     * Returns true when both messages have a body and they differ in any of these: data,
     * scheduled, expiring, disappearing, SMS, MMS or either import kind. For an MMS with
     * attachment type 4 and no body, the text of its slides is first written into mBody, so this
     * changes the items themselves and later reads see that text.
     */
    private boolean messagesFromDifferentPlatform(MessageItem currentItem, MessageItem nextItem) {
        if(currentItem.mBody == null && currentItem.isMms() && currentItem.mAttachmentType == 4){
            if(currentItem.mSlideshow != null) {
                for (SlideModel slide : currentItem.mSlideshow) {
                    for (MediaModel model : slide) {
                        if (model.isText()) {
                            currentItem.mBody = ((TextModel) model).getText();
                            break;
                        }
                    }
                    if (currentItem.mBody != null && !currentItem.mBody.isEmpty()) {
                        break;
                    }
                }
            }
        }

        if(nextItem.mBody == null && nextItem.isMms() && nextItem.mAttachmentType == 4){
            if(nextItem.mSlideshow != null) {
                for (SlideModel slide : nextItem.mSlideshow) {
                    for (MediaModel model : slide) {
                        if (model.isText()) {
                            nextItem.mBody = ((TextModel) model).getText();
                            break;
                        }
                    }
                    if (nextItem.mBody != null && !nextItem.mBody.isEmpty()) {
                        break;
                    }
                }
            }
        }
        // Every clause needs both bodies to be non-null, so when either message still has no body
        // the result is false.
        return (((currentItem.mBody != null && nextItem.mBody != null)
                && currentItem.isDataMessage() != nextItem.isDataMessage()) ||
                (currentItem.mBody != null && nextItem.mBody != null) &&
                        currentItem.isScheduledMessage() != nextItem.isScheduledMessage() ||
                (currentItem.mBody != null && nextItem.mBody != null) &&
                        currentItem.isExpiringMessage() != nextItem.isExpiringMessage() ||
                (currentItem.mBody != null && nextItem.mBody != null) &&
                        currentItem.isDisappearing() != nextItem.isDisappearing()) ||
                ((currentItem.mBody != null && nextItem.mBody != null)
                        && currentItem.isSms() != nextItem.isSms()) ||
                ((currentItem.mBody != null && nextItem.mBody != null)
                        && currentItem.isMms() != nextItem.isMms()) ||
                ((currentItem.mBody != null && nextItem.mBody != null)
                        && currentItem.isLINEMessage() != nextItem.isLINEMessage()) ||
                ((currentItem.mBody != null && nextItem.mBody != null)
                        && currentItem.isWhatsAppMessage() != nextItem.isWhatsAppMessage());
    }

    /**
     * SMS rows clear the MMS area and drop any pending PDU callback. For MMS, a loaded slideshow
     * is bound straight away. Otherwise a callback is registered that, once the PDU loads, repeats
     * the text binds and binds the attachments, but only while the cursor is still valid and for
     * the same message id.
     */
    private void bindMmsView(final MessageListViewHolderLegacy holder, final MessageItem currentItem, boolean isRepeat) {
        if (currentItem.isSms()) {
            holder.clearMMS();
            currentItem.setOnPduLoaded(null);
        } else {
            // Rows with no attachment type start from a cleared MMS area, so a recycled holder
            // doesn't keep another message's media.
            if (currentItem.mAttachmentType <= 0) {
                holder.clearMMS();
            }
            // If we have a slideshow, then update the date
            if (currentItem.mSlideshow == null) {
                currentItem.setOnPduLoaded(msgData -> {
                    // The cursor may have been closed while the PDU was loading.
                    if (!CursorUtils.isValid(mCursor)) {
                        return;
                    } else {
                        // The callback is ignored when it carries data for a different message,
                        // since the holder may have moved on.
                        if (msgData != null && msgData.getMessageId() == currentItem.getMessageId()) {
                            try {
                                // The row below is notified because its avatar and bubble-tip
                                // decisions treat a previous MMS without a slideshow as no group,
                                // so they must be recomputed now that this one has loaded.
                                int position = holder.getAdapterPosition() + 1;
                                notifyItemChanged(position); // Update date after loading subject
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            // The cached formatted text is reset so it is built again from the
                            // loaded data.
                            msgData.setCachedFormattedMessage(null);

                            bindGrouping(holder, currentItem);
                            bindBody(holder, currentItem);
                            bindTimestamp(holder, currentItem);
                            bindType(holder, currentItem);
                            bindAvatar(holder, currentItem);
                            holder.bindAttachments(currentItem.mSlideshow, currentItem.isMe(), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Images and videos open in the fullscreen viewer with the
                                    // message id, vCards open their insert intent, and anything
                                    // else opens with ACTION_VIEW and its content type; a missing
                                    // media or URI, or no app to handle it, shows a toast instead.
                                    if (holder.getMedia(view) != null && (holder.getMedia(view).getContentType().startsWith("image/") || holder.getMedia(view).getContentType().startsWith("video/"))) {
                                        Intent intent = new Intent(mContext, FullscreenViewer.class);
                                        intent.setData(holder.getMedia(view).getUri());
                                        intent.putExtra("msgId", currentItem.mMsgId);
                                        mContext.startActivity(intent);
                                    } else if (holder.getMedia(view) != null && holder.getMedia(view).getContentType().equalsIgnoreCase("text/x-vCard")) {
                                        Intent intent = ((VCardModel) holder.getMedia(view)).getInsertIntent();
                                        if (intent != null) mContext.startActivity(intent);
                                    } else {
                                        if (holder.getMedia(view) == null || holder.getMedia(view).getUri() == null) {
                                            Toast.makeText(mContext, mContext.getString(R.string.error_getting_media),
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(holder.getMedia(view).getUri(), holder.getMedia(view).getContentType());
                                        try {
                                            mContext.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space) + holder.getMedia(view).getContentType(),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }, holder);
                        }
                    }
                });
            } else {
                // Slideshow already loaded: only the timestamp and attachments are bound here,
                // since onBindViewHolder already ran the text binds for this row.
                bindTimestamp(holder, currentItem);
                holder.bindAttachments(currentItem.mSlideshow, currentItem.isMe(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.getMedia(view) != null && (holder.getMedia(view).getContentType().startsWith("image/") || holder.getMedia(view).getContentType().startsWith("video/"))) {
                            Intent intent = new Intent(mContext, FullscreenViewer.class);
                            intent.setData(holder.getMedia(view).getUri());
                            intent.putExtra("msgId", currentItem.mMsgId);
                            mContext.startActivity(intent);
                        } else if (holder.getMedia(view) != null && holder.getMedia(view).getContentType().equalsIgnoreCase("text/x-vCard")) {
                            Intent intent = ((VCardModel) holder.getMedia(view)).getInsertIntent();
                            if (intent != null) mContext.startActivity(intent);
                        } else {
                            if (holder.getMedia(view) == null || holder.getMedia(view).getUri() == null) {
                                Toast.makeText(mContext, mContext.getString(R.string.error_getting_media),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(holder.getMedia(view).getUri(), holder.getMedia(view).getContentType());
                            try {
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space) + holder.getMedia(view).getContentType(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, holder);
            }
        }
    }

    /**
     * Shows "not delivered" for failed outgoing messages or a FAILED status, and "delivered" for
     * outgoing messages with RECEIVED status; otherwise both are hidden. The details indicator
     * shows for INFO status, read reports, or an MMS with RECEIVED status. The flag indicator
     * follows a flag marker in the body.
     */
    private void bindIndicators(MessageListViewHolderLegacy holder, final MessageItem item) {
        // Initial delivery stats bubble
        if (((item.isOutgoingMessage() && item.isFailedMessage()) || item.mDeliveryStatus == MessageItem.DeliveryStatus.FAILED)) {
            holder.mDeliveredIndicator.setVisibility(View.VISIBLE);
            holder.SMSdeliveryText.setVisibility(View.VISIBLE);
            holder.SMSdeliveryText.setText(R.string.message_not_delivered_label);
        } else if (item.isOutgoingMessage()
                && item.mDeliveryStatus == MessageItem.DeliveryStatus.RECEIVED) {
            holder.mDeliveredIndicator.setVisibility(View.VISIBLE);
            holder.SMSdeliveryText.setVisibility(View.VISIBLE);
            holder.SMSdeliveryText.setText(R.string.message_delivered_label);
        } else {
            holder.mDeliveredIndicator.setVisibility(View.GONE);
            holder.SMSdeliveryText.setVisibility(View.GONE);
        }

        if (item.mDeliveryStatus == MessageItem.DeliveryStatus.INFO
                || item.mReadReport || (item.isMms() && item.mDeliveryStatus == MessageItem.DeliveryStatus.RECEIVED)) {
            holder.mDetailsIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.mDetailsIndicator.setVisibility(View.GONE);
        }

        if(SmsHelper.isFlaggedMessage(item.mBody)) {
            holder.mFlagIndicator.setVisibility(View.VISIBLE);
            // Codes 1 to 7 each select a reaction drawable; any other code leaves the indicator
            // visible with whatever drawable it already had.
            int imojiCod = SmsHelper.getFlagMessage(item.mBody);

            if(imojiCod == 1){
                holder.mFlagIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_like));
            } else if(imojiCod == 6){
                holder.mFlagIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_angry));
            } else if(imojiCod == 3){
                holder.mFlagIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_haha));
            } else if(imojiCod == 5){
                holder.mFlagIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sad));
            } else if(imojiCod == 2){
                holder.mFlagIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_love));
            } else if(imojiCod == 7){
                holder.mFlagIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_add));
            } else if(imojiCod == 4){
                holder.mFlagIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_wow));
            }
        } else {
            holder.mFlagIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeCursor(@Nullable Cursor cursor) {
        // Update columns ids if the cursor is valid.
        if (CursorUtils.isValid(cursor)) {
            // Column indices are resolved before super.changeCursor swaps cursors, so the map
            // always matches the cursor being bound; a null or invalid cursor keeps the old map
            // and cache.
            mColumnsMap = new MessageColumns.ColumnsMap(cursor);
            // A new cache is created for each valid cursor, so items cached from the previous
            // cursor are dropped, along with the search pattern for highlighting.
            mMessageItemCache = new MessageItemCache(mContext, mColumnsMap, mSearchHighlighter, 50);
            Log.d("MessageListAdapter", "New mMessageItemCache" + mMessageItemCache.toString());
        }
        super.changeCursor(cursor);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    // Binary search for the position of the message closest to the given date
    public int getPositionWithDate(Long date) {
        // Binary search over rows that must be in ascending date order; the target is moved one
        // day later before searching. Each probe goes through getItem, so an empty list throws
        // IllegalStateException at the first check.
        date += 24 * 60 * 60 * 1000; // Add one day to the date
        // Targets before the first row clamp to 0 and targets after the last row clamp to the last
        // position, so the loop below always ends with both left and right in range.
        if (date < this.getItem(0).mDate) return 0;
        if (date > this.getItem(getItemCount() - 1).mDate) return getItemCount() - 1;
        int left = 0;
        int right = this.getItemCount() - 1;
        int mid;
        while (left <= right) {
            mid = (left + right) / 2;
            if (date < this.getItem(mid).mDate) {
                right = mid - 1;
            } else if (date > this.getItem(mid).mDate) {
                left = mid + 1;
            } else {
                return mid;
            }
        }
        // Once the loop ends, right is left - 1. Example: dates 100, 200, 300 and target 250 → mid
        // 1 moves left to 2, mid 2 moves right to 1, and since 300 is not less than 200 the result
        // is 1, the last row before the target. With ascending dates this always returns right.
        return this.getItem(left).mDate < this.getItem(right).mDate ? left : right;
    }

}
