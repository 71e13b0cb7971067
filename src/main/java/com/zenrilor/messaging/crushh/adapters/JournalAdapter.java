/*
 * Shows journal records in the inbox row layout, styled as sent bubbles, labelled with the journal
 * string and marked with the avatar of the user's own contact. getPositionWithDate maps a
 * timestamp to a row index by binary search. It assumes mArrayList is sorted by ascending
 * timestamp.
 */
package com.zenrilor.messaging.crushh.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.models.JournalRecord;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.view.AvatarView;

import java.util.ArrayList;

public class JournalAdapter extends RecyclerView.Adapter<JournalAdapter.ViewHolder> {

    private ArrayList<JournalRecord> mArrayList;

    /**
     * The raw ArrayList is stored by reference. Its elements are treated as JournalRecord without
     * any check.
     */
    public JournalAdapter(ArrayList arrayList) {
        mArrayList = arrayList;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        viewHolder.txtContent.setText(mArrayList.get(viewHolder.getAdapterPosition()).getNotes());
        viewHolder.txtDate.setText(mArrayList.get(viewHolder.getAdapterPosition()).getFormattedTimestamp());
        // The avatar is looked up again on every bind, through Contact.get on the stored phone
        // number preference.
        viewHolder.bindAvatar(getAvatar());
    }

    private Drawable getAvatar() {
        Contact me = Contact.get(
                CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT),
                false,
                true
        );
        return me.getAvatar(
                MessagingApp.getApplication().getApplicationContext(),
                null
        );
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.adapter_inbox_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    public JournalRecord getItem(int position) {
        return mArrayList.get(position);
    }

    /**
     * Returns -1 for a null or empty list. It returns 0 if date is before the first record or
     * there is one record, and the last index if date is after the last record. Otherwise it
     * returns the index of an exact match, or the neighbouring record found when the search ends.
     */
    public int getPositionWithDate(long date) {
        if (mArrayList == null || mArrayList.size() == 0) {
            return -1;
        }

        int position = 0;

        //check if date could be in the array
        if (date < getItem(0).getTimestamp() || mArrayList.size() == 1) {
            return position;
        }

        if (date > getItem(getItemCount() - 1).getTimestamp()) {
            return getItemCount() - 1;
        }

        //binary search
        int lower = 0;   // Lower index
        int upper = getItemCount() - 1;  // Upper index

        while (lower <= upper) {
            // Computing the midpoint this way keeps lower + upper from overflowing int.
            int center = lower + (upper - lower) / 2;

            if (date < getItem(center).getTimestamp()) {
                upper = center - 1;
            } else if (date > getItem(center).getTimestamp()) {
                lower = center + 1;
            } else {
                return center;
            }
        }

        // When the loop ends without a match, lower is upper + 1. The early range checks keep both
        // indices inside the list.
        position = lower;

        // In a list sorted ascending, the item at lower is never smaller than the item at upper,
        // so upper, the last earlier record, is chosen. For timestamps [10, 20, 30] and date 25,
        // the search ends with lower=2 and upper=1, and 30 >= 20 gives 1.
        if (getItem(lower).getTimestamp() >= getItem(upper).getTimestamp()) {
            position = upper;
        }

        return position;
    }

    /**
     * All theme styling and the journal label are applied once here when the row is created, so
     * binding only sets the text and the avatar.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtContent;
        TextView txtDate;
        TextView txtType;
        View root;

        ViewHolder(View view) {
            super(view);
            root = view;

            txtContent = view.findViewById(R.id.SMSBodyText);
            txtDate = view.findViewById(R.id.SMStimeText);
            txtType = view.findViewById(R.id.SMStypeText);

            String journalTitle = view.getResources().getString(R.string.journal_label);
            txtType.setText(journalTitle);

            root.setBackground(ThemeManager.getRippleBackground());
            // The delivery status view is hidden, because journal rows show no delivery state.
            view.findViewById(R.id.SMSdeliveryText).setVisibility(View.GONE);
            txtContent.setBackgroundResource(ThemeManager.getSentBubbleAltRes());
            // SRC_ATOP tints the bubble drawable with the sent color while keeping the bubble's
            // own shape.
            txtContent.getBackground().setColorFilter(
                    ThemeManager.getSentBubbleColor(),
                    PorterDuff.Mode.SRC_ATOP
            );
            txtContent.setTextColor(ThemeManager.getTextOnColorPrimary());
            txtDate.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            txtType.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        }

        /**
         * If there is no drawable, the avatar view is hidden. Layouts without an avatar view are
         * left unchanged.
         */
        public void bindAvatar(Drawable avatar) {
            AvatarView avatarView = root.findViewById(R.id.avatar);
            if (avatarView != null && avatar != null) {
                avatarView.setImageDrawable(avatar);
            } else if (avatarView != null) {
                avatarView.setVisibility(View.GONE);
            }
        }
    }
}
