/*
 * Binds MeiMessage objects to item_mei_message rows. It holds the list by reference and shows each
 * message's id, contact name, text, status, display time and response options on a themed card.
 * The owning screen replaces the list through changedata and must notify afterwards. Each row's
 * delete button removes the message from MeiMessagesDBHelper and from this same list, then
 * notifies the removal so the rows below move up.
 */
package com.zenrilor.messaging.ui.adapter;

import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.DateFormatter;

import java.util.ArrayList;

public class MeiMessagesAdapter extends RecyclerView.Adapter<MeiMessagesAdapter.ViewHolder>
{

    /**
     * Declared as a raw ArrayList, so onBindViewHolder casts each element to MeiMessage.
     */
    private ArrayList meiMessageArrayList;


    public MeiMessagesAdapter(ArrayList<MeiMessage> meiMessageArrayList)
    {
        this.meiMessageArrayList = meiMessageArrayList;
    }

    /**
     * Only swaps the list reference and sends no notification, so callers follow it with
     * notifyDataSetChanged.
     */
    public void changedata(ArrayList<MeiMessage> meiMessageArrayList){
        this.meiMessageArrayList = meiMessageArrayList;
    }
    @NonNull
    @Override
    public MeiMessagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_mei_message, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position)
    {

        MeiMessage meiMessage = (MeiMessage)meiMessageArrayList.get(position);
        viewHolder.root.setBackground(ThemeManager.getRoundBorderedBackground());
        // ENHANCED darkens the bordered background and BALANCED lightens it. Any other theme
        // leaves it untinted.
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            viewHolder.root.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN);
        } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
            viewHolder.root.getBackground().setColorFilter(ColorUtils.lighten(ThemeManager.getBackgroundColor()), PorterDuff.Mode.LIGHTEN);
        }

        viewHolder.tvMessageId.setText(String.valueOf(meiMessage.getMeiMessageId()));
        // String.valueOf shows a null contact name as the text "null".
        viewHolder.tvContactName.setText(String.valueOf(meiMessage.getContactName()));
        viewHolder.tvMessageText.setText(meiMessage.getMeiMessageText());
        viewHolder.tvMessageStatus.setText(meiMessage.getStatus());
        // A display time that formats to a 1970 date, such as the 0 used by the sample messages,
        // is shown as the current time instead.
        viewHolder.tvMessageDisplayTimestamp.setText(DateFormatter.getDateTimeFromLong(meiMessage.getDisplayTimestamp()).contains("1970")? DateFormatter.getDateTimeFromLong(System.currentTimeMillis()):DateFormatter.getDateTimeFromLong(meiMessage.getDisplayTimestamp()) );
        viewHolder.tvMessageResponseOptions.setText(meiMessage.getResponseOptions());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.deleButton.setBackground(ThemeManager.getPressedColorRippleDrawable());
        } else {
            viewHolder.deleButton.setBackground(ThemeManager.getPressedColorShapeDrawable(viewHolder.deleButton.getWidth(), viewHolder.deleButton.getHeight()));
        }
        viewHolder.deleButton.getDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);

            viewHolder.deleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes by message id through the application context, so the click does not
                    // depend on the row's own context.
                    MeiMessagesDBHelper.getInstance(MessagingApp.getApplication().getApplicationContext()).remove(meiMessage.getMeiMessageId());
                    // With an int argument, remove drops the element at that index, not a matching
                    // object.
                    meiMessageArrayList.remove(position);
                    notifyItemRemoved(position);
                    // Rebinds the rows from the removed position to the end, so the positions
                    // those rows captured are refreshed.
                    notifyItemRangeChanged(position, meiMessageArrayList.size());

                }
            });

    }

    @Override
    public int getItemCount()
    {
         // A null list counts as zero rows.
         if (meiMessageArrayList != null) {
            return meiMessageArrayList.size();
        } else {
            return 0;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        CATextView tvMessageId, tvContactName, tvMessageText,tvMessageStatus, tvMessageDisplayTimestamp, tvMessageResponseOptions;
        ImageButton deleButton;
        RelativeLayout root;

        ViewHolder(View itemView)
        {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            tvMessageId = itemView.findViewById(R.id.tv_message_id);
            tvContactName = itemView.findViewById(R.id.tv_contact_name);
            tvMessageText = itemView.findViewById(R.id.tv_message_text);
            tvMessageStatus = itemView.findViewById(R.id.tv_message_status);
            tvMessageDisplayTimestamp = itemView.findViewById(R.id.tv_message_timestamp);
            tvMessageResponseOptions = itemView.findViewById(R.id.tv_message_response_options);
            // In the item layout the delete button has the id fab.
            deleButton = itemView.findViewById(R.id.fab);
        }
    }
}
