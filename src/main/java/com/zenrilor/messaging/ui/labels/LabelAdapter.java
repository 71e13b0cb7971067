/*
 * Shows labels as checkbox rows in a RecyclerView. When threadId is -1 and either stream
 * preference is set, a stream-tab row comes first. threadId -1 binds each label's global
 * visibility, and any other value binds its status within that thread. The adapter is every
 * holder's LabelUpdateListener. When a row changes or deletes a label, onUpdate forwards the id to
 * the fragment listener, reloads label ids from ContactsDatabase and rebinds everything through
 * updateLabels. hasMultiple is cached from canHideLabels and reread on each reload, so holders
 * know whether a checked label may be unchecked or removed.
 */
package com.zenrilor.messaging.ui.labels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.Arrays;
import java.util.List;

public class LabelAdapter extends RecyclerView.Adapter<LabelViewHolder> implements LabelUpdateListener {

    private List<Label> labelList;
    private Context context;
    private long threadId;
    private boolean hasMultiple;
    public LabelsFragment.OnFragmentInteractionListener listener;

    public LabelAdapter(List<Label> labelList, long threadId, Context context) {
        this.labelList = labelList;
        this.threadId = threadId;
        this.context = context;

        // When canHideLabels is false, holders lock the checked label and hide its remove button.
        hasMultiple = new ContactsDatabase(context).canHideLabels();
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.label_detail, parent, false);
        return new LabelViewHolder(parent.getContext(), root);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        // Set on every bind, because a recycled holder must report to this adapter before any
        // click.
        holder.listener = this;
        // Outside a thread, the first row is the stream tab and labels are shifted by one
        if (threadId == -1 && (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) || CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN))) {
            if (position == 0) {
                holder.bindStreamTab();
            } else {
                holder.bindLabelData(labelList.get(position - 1), threadId, hasMultiple);
            }
        } else {
            holder.bindLabelData(labelList.get(position), threadId, hasMultiple);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the stream tab, under the same condition onBindViewHolder uses, so it
        // stays listed (and can be ticked again) after it is unticked.
        return threadId == -1 && (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) || CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN))
                ? labelList.size() + 1
                : labelList.size();
    }

    @Override
    public void onUpdate(Long labelId) {
        // The listener is public and may never be assigned, so the forward is skipped when it is
        // null.
        if (listener != null) {
            listener.onFragmentInteraction(labelId);
        }

        ContactsDatabase database = new ContactsDatabase(context);
        hasMultiple = database.canHideLabels();
        // Arrays.asList wraps the returned array as a fixed-size list, which replaces labelList
        // wholesale.
        updateLabels(Arrays.asList(database.getLabelIDs(false, threadId != -1)), threadId);
    }

    @Override
    public void onRemove(int position) {
        // Runs after the holder's own onUpdate has already swapped labelList. If the position is
        // out of range for the new list, for example NO_POSITION (-1), the catch reports every
        // remaining label instead.
        try {
            onUpdate(labelList.get(position).getLabelId());
        } catch (IndexOutOfBoundsException e) {
            for (Label label : labelList) {
                onUpdate(label.getLabelId());
            }
        }
    }

    /**
     * Rereads hasMultiple so the rebind reflects the new number of visible labels.
     * notifyDataSetChanged then rebinds every row, including the stream tab.
     */
    public void updateLabels(List<Label> labels, long threadId) {
        labelList = labels;
        this.threadId = threadId;
        hasMultiple = new ContactsDatabase(context).canHideLabels();
        notifyDataSetChanged();
    }
}
