package com.zenrilor.messaging.crushh.views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.robertlevonyan.views.chip.Chip;
import com.robertlevonyan.views.chip.OnChipClickListener;
import com.robertlevonyan.views.chip.OnCloseClickListener;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

/**
 * One tag shown as a chip (layout model_chip). Closing the chip goes to the update listener when
 * one is set, with the tag's title and category; without a listener the tag clears itself (its
 * label and backend value). A tap on the chip reports its position to the listener.
 */
public class ChipTagViewHolder extends RecyclerView.ViewHolder {

    private final Chip chip;
    private Tag tag;
    private ChipUpdatesListener updatesListener;

    public ChipTagViewHolder(@NonNull View itemView) {
        super(itemView);
        chip = itemView.findViewById(R.id.chip);

        chip.setOnCloseClickListener(new OnCloseClickListener() {
            @Override
            public void onCloseClick(View v) {
                if (tag == null) {
                    return;
                }
                if (updatesListener != null) {
                    updatesListener.removeItem(tag.getDisplayTitle(), tag.getFilterType());
                } else {
                    tag.tagClear();
                }
            }
        });

        chip.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(View v) {
                if (updatesListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    updatesListener.clickItem(getAdapterPosition());
                }
            }
        });
    }

    public void setData(Tag tag) {
        this.tag = tag;
        chip.setChipText(tag.getDisplayTitle());
        // Set on every bind, since a recycled chip keeps the state of the tag it showed before.
        chip.setClosable(tag.closable);
    }

    public void setUpdateListener(ChipUpdatesListener updatesListener) {
        this.updatesListener = updatesListener;
    }
}
