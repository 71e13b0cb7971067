/*
 * Binds the contacts cursor to rows of phone numbers. onCreateViewHolder inflates a row and
 * registers callbacks that reapply the background and theme colors. onBindViewHolder turns the
 * cursor row at a position into a Contact, hands it and the click listener to the holder, and
 * fills the texts. The activity sets onDone and fills selectedContactsList through the click
 * listener; getContacts passes that list to onDone.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OnDone;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.utils.CursorUtils;
import com.zenrilor.messaging.utils.Utils;

import java.util.HashSet;
import java.util.List;

public class MeiMembersAdapter extends RecyclerCursorAdapter<MeiMembersViewHolder, Contact> {

    /**
     * A row shows the indicator only when its number, after Utils.getFormattedPhoneNumber, is in
     * this set.
     */
    HashSet<String> meiContacts;
    OnDone onDone;
    /**
     * Owned and filled by the activity; the adapter only passes it on.
     */
    List<String> selectedContactsList;

    public MeiMembersAdapter(CACompatActivity activity, HashSet<String> meiContacts) {
        super(activity);
        this.meiContacts = meiContacts;
    }


    @Override
    public MeiMembersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the application context rather than the activity.
        View v = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.adapter_contacts, viewGroup, false);
        // Each created row adds its own callbacks, registered against this adapter.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> v.setBackground(ThemeManager.getRippleBackground()));
        final MeiMembersViewHolder holder = new MeiMembersViewHolder(mContext, v);
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> holder.root.setBackground(ThemeManager.getRippleBackground()));
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            holder.contactMei.setTextColor(ThemeManager.getTextOnColorPrimary());
            holder.indicatorBg.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MeiMembersViewHolder viewHolder, int i) {

        // getItem moves the shared cursor, so the Contact is built before anything else reads it.
        Contact contact = getItem(i);
        viewHolder.mData = contact;
        viewHolder.mContext = mContext;
        // The holder becomes root's click listener below, so a tap reaches it with the data and
        // listener for this position.
        viewHolder.mClickListener = mItemClickListener;

        viewHolder.root.setOnClickListener(viewHolder);
        viewHolder.nameText.setType(0);
        viewHolder.numberText.setType(2);
        viewHolder.numberText.setMaxLines(1);


        if (contact != null) {
            viewHolder.nameText.setText(contact.getName());
            viewHolder.numberText.setText(contact.getNumber());

            // The row's number is formatted before the lookup.
            if (meiContacts.contains(Utils.getFormattedPhoneNumber(contact.getNumber(), mContext))) {
                viewHolder.contactMei.setVisibility(View.VISIBLE);
                viewHolder.indicatorBg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.contactMei.setVisibility(View.GONE);
                viewHolder.indicatorBg.setVisibility(View.GONE);
            }
            // Registered so later Contact updates reach the holder; onUpdate is then called once
            // to fill the avatar and category right away.
            Contact.addListener(viewHolder);
            viewHolder.onUpdate(contact);
        } else {
            // A null Contact clears every field, so a reused row shows nothing left over from its
            // last position.
            viewHolder.nameText.setText(null);
            viewHolder.numberText.setText(null);
            viewHolder.contactMei.setVisibility(View.GONE);
            viewHolder.indicatorBg.setVisibility(View.GONE);
            viewHolder.mAvatarView.setImageDrawable(null);
        }

        // The tag holds the adapter position of the row.
        viewHolder.parentLayout.setTag(i);
    }

    /**
     * Requires onDone and selectedContactsList to be set, as callAdapter does before attaching the
     * adapter.
     */
    public void getContacts() {
        onDone.onDone(selectedContactsList);
    }


    @Override
    public int getItemCount() {
        // Zero rows while the cursor is null or CursorUtils finds it not valid.
        return CursorUtils.isValid(mCursor) ? mCursor.getCount() : 0;
    }

    public Contact getItem(int position) {
        // Expects a position below getItemCount; the Contact is read from whatever row the cursor
        // lands on.
        mCursor.moveToPosition(position);
        return Contact.from(mContext, mCursor);
    }
}
