package com.zenrilor.messaging.ui.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.zenrilor.messages.improved.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor of the quick Mei responses: one editable line per response (blank lines let the
 * user add new ones). Typing changes the list in place; getResponses gives the filled lines.
 */
public class MEIResponseAdapter extends ArrayAdapter<String> {

    private final int mResource;
    private final List<String> mResponses;

    /**
     * resource is a layout holding an EditText with id response.
     */
    public MEIResponseAdapter(Context context, int resource, List<String> responses) {
        super(context, resource, responses);
        mResource = resource;
        mResponses = responses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            holder = new ViewHolder((EditText) convertView.findViewById(R.id.response));
            convertView.setTag(holder);
            // One watcher per row view; it writes to whichever line the row shows now. It is
            // muted while getView fills the field.
            holder.response.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!holder.binding && holder.position >= 0 && holder.position < mResponses.size()) {
                        mResponses.set(holder.position, s.toString());
                    }
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.binding = true;
        holder.position = position;
        holder.response.setText(mResponses.get(position));
        holder.binding = false;
        return convertView;
    }

    /**
     * The responses as edited, trimmed, without the blank lines.
     */
    public List<String> getResponses() {
        List<String> responses = new ArrayList<>();
        for (String response : mResponses) {
            if (response != null && !response.trim().isEmpty()) {
                responses.add(response.trim());
            }
        }
        return responses;
    }

    private static class ViewHolder {
        final EditText response;
        int position = -1;
        boolean binding;

        ViewHolder(EditText response) {
            this.response = response;
        }
    }
}
