/*
 * Renders poll Choices as spinner rows in the app theme. getView inflates view_spinner_item and
 * reuses its text view through a ViewHolder kept in the view's tag. getDropDownView styles the
 * base adapter's row, limits it to two lines and registers it for live background-color updates.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.models.Choices;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.view.CATextView;

import java.util.ArrayList;

public class PollListAdapter extends ArrayAdapter<Choices> {

    private final Context context;
    private final ArrayList<Choices> items;

    public PollListAdapter(Context context, ArrayList<Choices> items) {

        super(context, R.layout.view_spinner_item, items);
        this.context = context;
        this.items = items;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // convertView is reused when it is given, and the holder is stored as its tag, so
        // findViewById runs once per row view.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_spinner_item, parent, false);
            holder.textView = view.findViewById(R.id.text1);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.textView.setText(items.get(position).getChoiceText());

        return view;
    }

    @Override
    public int getCount() {
        // Counts the list passed to super, which is the same items list that getItem and getView
        // index.
        return super.getCount();
    }

    @Override
    public Choices getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The root of view_spinner_item must be a TextView, since the base dropdown view is cast
        // directly.
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);

        v.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        v.setBackgroundColor(ThemeManager.getBackgroundColor());
        v.setTypeface( FontManager.getFont(context));

        // This replaces the background set two lines above, so the dropdown shows the theme color
        // darkened twice.
        v.setBackgroundColor(com.zenrilor.messaging.common.utils.ColorUtils.doubleDarken(ThemeManager.getColor()));

        v.setSingleLine(false);
        v.setMaxLines(2);
        // The line settings are applied again when the view's queued UI work runs, after the
        // current pass.
        v.post(() -> {
            v.setSingleLine(false);
            v.setMaxLines(2);
        });

        // Registers the row with this adapter as owner. When the BACKGROUND preference changes,
        // the callback resets text and background to the theme's background colors, which replaces
        // the darkened color.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            v.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            v.setBackgroundColor(ThemeManager.getBackgroundColor());
        });

        return v;
    }

    static class ViewHolder {
        CATextView textView;
    }
}
