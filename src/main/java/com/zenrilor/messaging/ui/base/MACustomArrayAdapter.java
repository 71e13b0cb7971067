/*
 * Spinner adapter that shows each item's toString text in theme-coloured views. getView inflates a
 * custom row only when no recycled view is given and caches its text view in a ViewHolder tag.
 * getDropDownView instead takes the base adapter's row and sets background colour, font and text
 * colour on it. Both read items from the same list passed to the constructor.
 */
package com.zenrilor.messaging.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.ui.view.CATextView;

import java.util.List;

/**
 * Simple and hackish way to get styled text views in a spinner
 */
public class MACustomArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Kept as the row's tag so a recycled row skips the findViewById lookup.
     */
    static class ViewHolder {
        CATextView textView;
    }

    private final Context context;

    private final List<T> items;


    public MACustomArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        // With a text view id of 0, the base adapter treats the whole layout resource as a
        // TextView; getDropDownView relies on that row.
        super(context, textViewResourceId, 0, objects);
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView = convertView;
        // reuse views

        ViewHolder viewHolder;
        // A row is inflated only when there is no view to recycle; otherwise the cached holder
        // from its tag is reused.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewHolder = new ViewHolder();

            rowView = inflater.inflate(R.layout.view_spinner_item, parent, false);

            viewHolder.textView = (CATextView) rowView.findViewById(R.id.text1);

            rowView.setTag(viewHolder);
        } else {
            // fill data
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Colour and text are set on every call because a recycled row still shows whatever
        // position it held before.
        viewHolder.textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        viewHolder.textView.setText(items.get(position).toString());

        return rowView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public T getItem(int position) {
        // Read directly from the list, so the result follows any change to that list.
        return items.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // This builds the row from the layout given to the constructor, not view_spinner_item, so
        // the open list and the closed spinner can look different.
        View view = super.getView(position, convertView, parent);

        view.setBackgroundColor(ThemeManager.getBackgroundColor());

        TextView textView = view.findViewById(android.R.id.text1);

        // The font is set on every call, because this row does not go through the custom row
        // layout that getView uses.
        textView.setTypeface(FontManager.getFont(context));

        textView.setText(items.get(position).toString());
        textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

        return view;
    }

}
