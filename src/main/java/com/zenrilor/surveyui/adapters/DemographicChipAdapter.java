/*
 * Shows chips built from pairs of an integer id and a label, and edits the caller's list in place.
 * An id of -1 marks a chip that can't be closed. A close click removes the entry only while the
 * list is longer than the Config minimum, and otherwise shows a toast. Removals are reported to
 * the listener by the entry's id, while chip clicks are reported by adapter position.
 */
package com.zenrilor.surveyui.adapters;

import android.content.Context;
import android.util.Pair;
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

public  class DemographicChipAdapter extends RecyclerView.Adapter<DemographicChipAdapter.MyViewHolder> {
    Context context;
    /**
     * first is the id reported on removal, and second is the chip text.
     */
    ArrayList<Pair<Integer,String>> chipList ;

    ChipUpdatesListener chipUpdatesListener;
    Config config ;


    public DemographicChipAdapter(Context context, ArrayList<Pair<Integer, String>> chipList, ChipUpdatesListener chipUpdatesListener, Config config){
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
    public DemographicChipAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_chip,parent,false);
        return new DemographicChipAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DemographicChipAdapter.MyViewHolder holder, int position) {

        // first is unboxed for the comparison with -1. Both branches set closability because
        // holders are reused across rows.
        if(chipList.get(position).first ==-1){
            holder.chip.setClosable(false);
        }else{
            holder.chip.setClosable(true);
        }

        holder.chip.setChipText(chipList.get(position).second);

        holder.chip.setOnCloseClickListener(new OnCloseClickListener() {
            @Override
            public void onCloseClick(View v) {
                // Strict comparison: with minimumItems 1, closing is refused once a single chip
                // remains.
                if(chipList .size()>config.minimumItems) {
                    holder.getAdapterPosition();
                    // The id is read before the entry is removed, since the list no longer holds
                    // it afterwards.
                    int demoId = chipList.get(holder.getAdapterPosition()).first;
                    chipList.remove(holder.getAdapterPosition());
                    DemographicChipAdapter.this.notifyItemRemoved(holder.getAdapterPosition());
                    // Unlike ChipAdapter, the listener receives the removed entry's id rather than
                    // its position.
                    chipUpdatesListener.removeItem(demoId);

                }else{
                    Toast.makeText(context,context.getString(R.string.at_least_one_must_be_present),Toast.LENGTH_SHORT).show();
                }


            }
        });

        holder.chip.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(View v) {
                // Clicks still report the adapter position, not the id, so the receiver must index
                // the list itself.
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
