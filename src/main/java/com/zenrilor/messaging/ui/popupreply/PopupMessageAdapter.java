package com.zenrilor.messaging.ui.popupreply;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.provider.Telephony;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists a thread's newest SMS as bubbles: received ones on the left, sent ones on the right, each
 * in the bubble style and colour of the theme. Used by the quick reply popup and by the preview of
 * the existing conversation on the new-message screen.
 */
public final class PopupMessageAdapter extends RecyclerView.Adapter<PopupMessageAdapter.Holder> {

    private static final String TAG = PopupMessageAdapter.class.getSimpleName();

    /**
     * One SMS of a thread as the list shows it.
     */
    public static final class PopupMessage {
        public final String body;
        public final long date;
        public final boolean received;

        public PopupMessage(String body, long date, boolean received) {
            this.body = body;
            this.date = date;
            this.received = received;
        }
    }

    private final Context mContext;
    private final List<PopupMessage> mMessages = new ArrayList<>();
    @Nullable
    private final View.OnClickListener mClickListener;

    /**
     * @param clickListener called on a tap on any message; with null the messages take no taps.
     */
    public PopupMessageAdapter(Context context, @Nullable View.OnClickListener clickListener) {
        mContext = context;
        mClickListener = clickListener;
    }

    /**
     * The thread's newest {@code count} SMS from the system store, oldest first; empty when they
     * cannot be read.
     */
    public static List<PopupMessage> loadMessages(Context context, long threadId, int count) {
        List<PopupMessage> messages = new ArrayList<>();
        String[] projection = {Telephony.Sms._ID, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE};
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, projection,
                Telephony.Sms.THREAD_ID + " = ?", new String[]{String.valueOf(threadId)},
                Telephony.Sms.DATE + " DESC LIMIT " + count)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String body = cursor.getString(1);
                    long date = cursor.getLong(2);
                    boolean received = cursor.getInt(3) == Telephony.Sms.MESSAGE_TYPE_INBOX;
                    messages.add(new PopupMessage(body == null ? "" : body, date, received));
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read the messages of thread " + threadId, e);
        }
        Collections.reverse(messages);
        return messages;
    }

    public void setMessages(List<PopupMessage> messages) {
        mMessages.clear();
        mMessages.addAll(messages);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_popup_message, parent, false);
        if (mClickListener != null) {
            view.setOnClickListener(mClickListener);
        }
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PopupMessage message = mMessages.get(position);
        holder.body.setText(message.body);
        holder.date.setText(DateFormatter.getMessageTimestamp(mContext, message.date));

        ((LinearLayout) holder.itemView).setGravity(message.received ? Gravity.START : Gravity.END);

        int bubbleColor = message.received ? ThemeManager.getReceivedBubbleColor() : ThemeManager.getSentBubbleColor();
        holder.body.setBackgroundResource(message.received ? ThemeManager.getReceivedBubbleRes() : ThemeManager.getSentBubbleRes());
        holder.body.getBackground().mutate().setColorFilter(bubbleColor, PorterDuff.Mode.SRC_ATOP);
        // Text on a bubble in the theme colour takes the colour's text shade.
        holder.body.setTextColor(bubbleColor == ThemeManager.getColor()
                ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
        holder.date.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        final TextView body;
        final TextView date;

        Holder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.message_body);
            date = itemView.findViewById(R.id.message_date);
        }
    }
}
