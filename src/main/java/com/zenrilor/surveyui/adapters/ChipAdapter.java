/*
 * Shows a list of strings as chips in a RecyclerView and edits the caller's list in place. Each
 * bind sets the chip's text and whether it can be closed. A close click removes the entry only
 * while the list is longer than the Config minimum, and otherwise shows a toast. Removals and chip
 * clicks are both reported to the ChipUpdatesListener by adapter position.
 */
package com.zenrilor.surveyui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.messages.improved.R;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;
import com.robertlevonyan.views.chip.Chip;
import com.robertlevonyan.views.chip.OnChipClickListener;
import com.robertlevonyan.views.chip.OnCloseClickListener;

import java.util.ArrayList;

public  class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.MyViewHolder> {
    Context context;
    /**
     * Kept as passed in, so removals here change the caller's list.
     */
    ArrayList<String> chipList ;

    ChipUpdatesListener chipUpdatesListener;
    /**
     * Holds minimumItems, the size at or below which close clicks stop removing entries.
     */
    Config config;


    public  ChipAdapter(Context context,ArrayList<String> chipList,ChipUpdatesListener chipUpdatesListener,Config config){
        this.context=context;
        this.chipList=chipList;
        this.chipUpdatesListener = chipUpdatesListener;
        this.config =config;

    }

    @Override
    public int getItemCount() {
        return chipList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public Chip chip;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            chip = itemView.findViewById(R.id.chip);

        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_chip,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.chip.setChipText(chipList.get(position));
        // Entries equal to the non_added string, ignoring case, can't be closed. Both branches set
        // closability because a recycled holder may still carry the previous row's setting.
        if(chipList.get(position).equalsIgnoreCase(context.getString(R.string.non_added))){
            holder.chip.setClosable(false);
        }else{
            holder.chip.setClosable(true);
        }

        holder.chip.setOnCloseClickListener(new OnCloseClickListener() {
            @Override
            public void onCloseClick(View v) {

                // The size must be strictly greater than the minimum: with minimumItems 1 and two
                // chips, one close removes an entry, and the next shows the toast.
                if(chipList.size()>config.minimumItems){
                    // The position is read at click time, not taken from the bind-time position,
                    // because earlier removals shift rows without rebinding them.
                    int removedPosition = holder.getAdapterPosition();
                    chipList.remove(removedPosition);
                    notifyItemRemoved(removedPosition);
                    // The listener gets the position the removed row had.
                    chipUpdatesListener.removeItem(removedPosition);
                }else{
                    Toast.makeText(context,context.getString(R.string.at_least_one_must_be_present),Toast.LENGTH_SHORT).show();
                }




            }
        });

        holder.chip.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(View v) {
                // Reports the row's current adapter position, not the chip text.
                chipUpdatesListener.clickItem(holder.getAdapterPosition());

            }
        });
    }
    /**
     * Carries the minimum list size shared by the close handler.
     */
    public static class Config{
        int minimumItems ;
        public Config(int minimumItems){
            this.minimumItems=minimumItems;
        }

    }


}
