/*
 * Edits a list of interest strings in place, one numbered row per entry. A null or empty entry
 * shows a text field, and a non-empty entry shows a themed chip. Typing writes the text back into
 * the list at the row's current position. Closing a chip resets its entry to empty, which turns
 * the row back into a text field on the next bind. The delete button removes the row unless it is
 * the only one. ThemeManager colours are applied again on every bind.
 */
package com.zenrilor.surveyui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.robertlevonyan.views.chip.Chip;
import com.robertlevonyan.views.chip.OnChipClickListener;
import com.robertlevonyan.views.chip.OnCloseClickListener;

import java.util.ArrayList;

public class InterestAdapter extends RecyclerView.Adapter<InterestAdapter.MyViewHolder> {
    Context context;
    /**
     * Shared with the caller and changed by typing, chip closes and deletes. An empty string marks
     * a row in input mode.
     */
    ArrayList<String> interestList;

    public InterestAdapter (Context context, ArrayList<String> interestList){
        this.context = context;
        this.interestList = interestList;
    }

    @Override
    public int getItemCount() {
        return interestList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public TextInputLayout textInputLayout ;
        public MAEditText interestText;
        public CATextView interestLabel ;
        public ImageView interestDeleteButton ;
        protected Chip interestChip;
        LinearLayout interestLayout;
        /**
         * The holder keeps its watcher so the next bind can detach it before attaching a new one.
         */
        TextWatcher interestWatcher;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            textInputLayout = itemView.findViewById(R.id.interestInputLayout);
            interestText = itemView.findViewById(R.id.interestEditText);
            interestLabel = itemView.findViewById(R.id.interestLabel);
            interestDeleteButton = itemView.findViewById(R.id.interestDeleteButton);
            interestChip = itemView.findViewById(R.id.interestChip);
            interestLayout = itemView.findViewById(R.id.interestLayout);

        }
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_interest,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // A null or empty entry shows the input layout with the text cleared and focused, and
        // hides the chip.
        if(interestList.get(position)==null || interestList.get(position).isEmpty()){
            holder.interestChip.setVisibility(View.GONE);
            holder.interestLayout.setVisibility(View.VISIBLE);
            holder.interestText.setText("");
            holder.interestText.requestFocus();

        }else{
            // A non-empty entry hides the input layout and shows the themed chip instead.
            holder.interestLayout.setVisibility(View.GONE);
            if(holder.interestChip.getVisibility() == View.GONE) holder.interestChip.setVisibility(View.VISIBLE);
            holder.interestChip.setChipText(interestList.get(position));
            holder.interestChip.changeBackgroundColor(ThemeManager.getColor());
            holder.interestChip.setTextColor(ThemeManager.getTextOnColorPrimary());
            holder.interestChip.setSelected(true);

        }

        holder.interestDeleteButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(),PorterDuff.Mode.SRC_ATOP);
        ThemeManager.setUpperHintColor(holder.textInputLayout,ThemeManager.getTextOnBackgroundPrimary());
        // The label is the 1-based row number: position 0 shows "1". It only changes when the row
        // is rebound.
        holder.interestLabel.setText("" + (position+1));
        holder.interestText.setHintTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.interestText.setSupportBackgroundTintList(ThemeManager.getEditTextOnColorThemed());
        // Without removing the old watcher, a recycled holder would pile up watchers, and each one
        // would write into the list.
        if (holder.interestWatcher != null) holder.interestText.removeTextChangedListener(holder.interestWatcher);
        holder.interestWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the whole current text at the row's current adapter position.
                // The adapter is not notified, so the row stays in input mode while the user
                // types.
                interestList.set(holder.getAdapterPosition(),s.toString());
            }
        };
        holder.interestText.addTextChangedListener(holder.interestWatcher);
        holder.interestChip.setOnCloseClickListener(new OnCloseClickListener() {
            @Override
            public void onCloseClick(View v) {
                // getAdapterPosition returns -1 (NO_POSITION) when the holder is no longer bound,
                // and the check skips that case.
                if(holder.getAdapterPosition()>=0) {
                    // The entry is cleared rather than removed, so the row remains and rebinds as
                    // an empty input field.
                    interestList.set(holder.getAdapterPosition(),"");
                    InterestAdapter.this.notifyItemChanged(holder.getAdapterPosition());
                    // Rebinds every row, not only the changed one.
                    InterestAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // Chip clicks are handled but do nothing.
        holder.interestChip.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(View v) {

            }
        });
        holder.interestDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The minimum of one row is fixed here, unlike the Config minimum used by the chip
                // adapters.
                if(interestList.size()>1){
                    if(holder.getAdapterPosition() >= 0){
                        interestList.remove(holder.getAdapterPosition());
                        InterestAdapter.this.notifyItemRemoved(holder.getAdapterPosition());
                        // Rebinding every row renumbers the labels: after deleting row 2 of 4, the
                        // former row 3 shows "2".
                        InterestAdapter.this.notifyDataSetChanged();
                    }
                }else{
                    Toast.makeText(context,context.getString(R.string.at_least_one_must_be_present),Toast.LENGTH_SHORT).show();
                }
            }
        });



    }


}
