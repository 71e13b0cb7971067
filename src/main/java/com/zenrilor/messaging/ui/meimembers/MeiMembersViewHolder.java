/*
 * Holds the views of one phone-number row and refreshes them when its Contact changes. The adapter
 * binds a contact and then calls onUpdate. onUpdate fills the avatar, name, number and number type
 * only when the incoming contact has the same number as the bound one. It applies those views on
 * the main thread.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.ui.base.ClickyViewHolder;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;

public class MeiMembersViewHolder extends ClickyViewHolder<Contact> implements Contact.UpdateListener {

    /**
     * The whole row view; the adapter sets the holder as its click listener.
     */
    protected View root;
    @BindView(R.id.avatar_view)
    AvatarView mAvatarView;
    @BindView(R.id.nameText)
    MAEmojiTextView nameText;
    @BindView(R.id.numberText)
    CATextView numberText;
    @BindView(R.id.numberCategory)
    CATextView numberCategoryText;


    @BindView(R.id.parentLayout)
    LinearLayout parentLayout;
    @BindView(R.id.mei_indicator)
    CATextView contactMei;

    @BindView(R.id.indicator_bg)
    ImageView indicatorBg;


    public MeiMembersViewHolder(AppCompatActivity context, View v) {
        super(context, v);
        root = v;
        ButterKnife.bind(this, root);

    }


    @Override
    public void onUpdate(Contact newInstance) {
        final Drawable avatar;
        final boolean isVisible;
        final String name;
        final String number;
        final String category;

        // Updates for another number are ignored. A holder bound to number A that hears about
        // number B leaves its views unchanged.
        if (!(mData != null && newInstance != null && mData.getNumber().equals(newInstance.getNumber()))) {
            avatar = null;
            isVisible = false;
            name = "";
            number = "";
            category = "";
        } else {

            isVisible = true;
            avatar = mData.getAvatar(mContext, null);
            name = mData.getName();
            number = mData.getNumber();
            // A contact found in the contacts database gets its phone type label and a contact URI
            // for the avatar. Otherwise the avatar is looked up by number and no category is
            // shown.
            if (mData.existsInDatabase()) {
                category = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), mData.getType(), mData.getLabel()).toString();
                mAvatarView.assignContactUri(mData.getUri());
            } else {
                category = "";
                mAvatarView.assignContactFromPhone(mData.getNumber(), true);
            }
        }

        if (isVisible) {
            // assign the views on the main thread
            mContext.runOnUiThread(() -> {
                mAvatarView.setImageDrawable(avatar);
                mAvatarView.setContactName(name);

                nameText.setText(name);
                numberText.setText(number);
                numberCategoryText.setText(category);
                // An empty category hides its text view, so rows without a type take no space for
                // it.
                numberCategoryText.setVisibility(category.isEmpty() ? View.GONE : View.VISIBLE);
            });
        }


    }
}
