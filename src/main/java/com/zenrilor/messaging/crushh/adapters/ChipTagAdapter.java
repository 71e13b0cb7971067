/*
 * Shows a list of Tag objects as chips in a RecyclerView, inflating model_chip for each row. On
 * every bind it gives the holder its Tag and the single shared ChipUpdatesListener. setTags swaps
 * the backing list and redraws every row.
 */
package com.zenrilor.messaging.crushh.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.views.ChipTagViewHolder;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

import java.util.ArrayList;
import java.util.List;

public class ChipTagAdapter extends RecyclerView.Adapter<ChipTagViewHolder> {

    private List<Tag> tags = new ArrayList<>();
    private ChipUpdatesListener updatesListener;

    @NonNull
    @Override
    public ChipTagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_chip, parent, false);
        return new ChipTagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipTagViewHolder chipTagViewHolder, int i) {
        chipTagViewHolder.setData(tags.get(i));
        // The listener is reapplied on each bind because holders are recycled. As a result,
        // setUpdateListener reaches only rows that are bound after it is called.
        chipTagViewHolder.setUpdateListener(updatesListener);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public void setTags(List<Tag> tags) {
        // The list is kept by reference, not copied, and getTags returns that same list. Changes
        // made to it from outside appear only after the adapter is notified.
        this.tags = tags;
        notifyDataSetChanged();
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setUpdateListener(ChipUpdatesListener updatesListener) {
        this.updatesListener = updatesListener;
    }
}
