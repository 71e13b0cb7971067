/*
 * Lists country names from values, each with a flag image. The flag drawable's name comes from the
 * second comma-separated field of the R.array.CountryCodes entry at the same position. Rows are
 * reused through a ViewHolder stored in the view tag. getCount hides the last two entries.
 * Drop-down rows get the same theme colour, font and darkened background as in BubbleListAdapter.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.view.CATextView;

public class CountriesListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;

    static class ViewHolder{
        CATextView textView;
        ImageView imageView;
    }

    public CountriesListAdapter(Context context, String[] values) {

        super(context, R.layout.country_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        View rowView;
        if(convertView == null){
             holder = new ViewHolder();
             rowView = inflater.inflate(R.layout.country_list_item, parent, false);
             holder.textView = rowView
                .findViewById(R.id.txtViewCountryName);
             holder.imageView = rowView
                .findViewById(R.id.imgViewFlag);
             rowView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        holder.textView.setText(values[position]);
        holder.textView.setTextColor(ThemeManager.getTextOnColorPrimary());

        // The second field is trimmed and lowercased to form the drawable name. For example, a
        // field of " US " becomes "us" and loads flag_us. An entry with no comma goes out of range
        // at [1].
        String icon = getContext().getResources().getStringArray(R.array.CountryCodes)[position].split(",")[1].trim().toLowerCase();
        Log.d("CountriesListAdapter", icon);

        // These two placeholder texts get a transparent flag instead of a named drawable.
        if (icon.equalsIgnoreCase("invalid country code") || icon.equalsIgnoreCase("select a country")) {
            holder.imageView.setImageResource(R.drawable.flag_transparent);
        }
        else {
            // getIdentifier returns 0 when no drawable with that name exists in the app package.
            holder.imageView.setImageResource(context.getResources().getIdentifier("drawable/" + "flag_" + icon, null, context.getPackageName()));
        }

        return rowView;
    }

    @Override
    public int getCount() {
        // Reports two fewer rows than there are values, so the last two entries are never shown.
        // For example, 10 values give 8 rows.
        return super.getCount() -2;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTextColor(ThemeManager.getTextOnColorPrimary());
        view.setTypeface(FontManager.getFont(context));
        view.setBackgroundColor(ColorUtils.doubleDarken(ThemeManager.getColor()));

        return view;
    }
}
