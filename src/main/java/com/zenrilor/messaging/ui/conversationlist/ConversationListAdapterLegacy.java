package com.zenrilor.messaging.ui.conversationlist;

import android.provider.Telephony.Threads;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.PinnedConversationHelper;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.utils.DateFormatter;

/**
 * Conversation list over a cursor of the system threads (Conversation.ALL_THREADS_PROJECTION), one
 * row per thread: name and avatar through the holder's contact update, snippet, date and the
 * unread, error, muted, pinned and selected markers.
 */
public class ConversationListAdapterLegacy extends RecyclerCursorAdapter<ConversationListViewHolderLegacy, Conversation> {

    public ConversationListAdapterLegacy(CACompatActivity context) {
        super(context);
    }

    @Override
    public ConversationListViewHolderLegacy onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_conversation, parent, false);
        final ConversationListViewHolderLegacy holder = new ConversationListViewHolderLegacy(mContext, view);
        // Registered once per holder under this adapter, so a background change re-applies the
        // row ripple without a rebind.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> holder.root.setBackground(ThemeManager.getRippleBackground()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ConversationListViewHolderLegacy holder, int position) {
        // The row's own columns are read first, since getItem may query other threads.
        if (!isReadable(position)) {
            return;
        }
        String snippet = mCursor.getString(mCursor.getColumnIndexOrThrow(Threads.SNIPPET));
        long date = mCursor.getLong(mCursor.getColumnIndexOrThrow(Threads.DATE));
        boolean unread = mCursor.getInt(mCursor.getColumnIndexOrThrow(Threads.READ)) == 0;
        boolean hasError = mCursor.getInt(mCursor.getColumnIndexOrThrow(Threads.ERROR)) != 0;

        Conversation conversation = getItem(position);
        long threadId = conversation.getThreadId();

        holder.mData = conversation;
        holder.mContext = mContext;
        holder.mClickListener = mItemClickListener;
        holder.root.setOnClickListener(holder);
        holder.root.setOnLongClickListener(holder);

        holder.snippetView.setText(snippet == null ? "" : snippet);
        holder.timeText.setText(DateFormatter.getMessageTimestamp(mContext, date));

        // Every marker is set both ways, because recycled holders keep the previous row's state.
        if (unread) {
            int count = conversation.getUnreadMessageCount();
            holder.unreadView.setText(count > 0 ? String.valueOf(count) : "");
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }
        holder.errorIndicator.setVisibility(hasError ? View.VISIBLE : View.GONE);
        holder.mutedView.setVisibility(new ConversationPrefsHelper(mContext, threadId).getNotificationsEnabled() ? View.GONE : View.VISIBLE);
        holder.pinnedView.setVisibility(PinnedConversationHelper.isConversationPinned(mContext.getPrefs(), threadId) ? View.VISIBLE : View.GONE);
        // The system threads carry neither Mei messages nor a thumbnail.
        holder.meiMessageUnreadView.setVisibility(View.GONE);
        holder.convoThumbnail.setVisibility(View.GONE);
        holder.mSelected.setVisibility(isInMultiSelectMode() && isSelected(threadId) ? View.VISIBLE : View.GONE);

        // The holder redraws the name, avatar and address line now and on later contact changes.
        // A single recipient is passed as the updated contact; groups and empty threads take null.
        Contact.addListener(holder);
        ContactList recipients = conversation.getRecipients();
        holder.onUpdate(recipients.size() == 1 ? recipients.get(0) : null);
    }

    /**
     * The conversation of the thread at this position, read fresh from the system store so its
     * recipients, unread and error state match the cursor.
     */
    @Override
    public Conversation getItem(int position) {
        if (!isReadable(position)) {
            throw new IllegalStateException("Cursor not readable at position " + position);
        }
        long threadId = mCursor.getLong(mCursor.getColumnIndexOrThrow(Threads._ID));
        return Conversation.get(mContext, threadId, true);
    }

    @Override
    public long getItemId(int position) {
        return isReadable(position) ? mCursor.getLong(mCursor.getColumnIndexOrThrow(Threads._ID)) : -1;
    }

    @Override
    public int getItemCount() {
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    /**
     * Moves the shared cursor to the position; false for no cursor, a closed one or a position
     * out of range.
     */
    private boolean isReadable(int position) {
        return mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position);
    }
}
