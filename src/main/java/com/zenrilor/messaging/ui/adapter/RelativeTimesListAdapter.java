/*
 * Styles a spinner of relative-time labels. The closed view picks dark-theme or light-theme text
 * from the theme's colors, and the dropdown rows show text-on-color on a darkened theme color;
 * items and layout come straight from ArrayAdapter.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;

import java.util.List;

public class RelativeTimesListAdapter extends ArrayAdapter<String> {

    private final Context context;

    public RelativeTimesListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The root of the item layout must be a TextView for this cast.
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);

        v.setTextColor(ThemeManager.getTextOnColorPrimary());
        v.setTypeface(FontManager.getFont(context));

        v.setBackgroundColor(ColorUtils.doubleDarken(ThemeManager.getColor()));

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);

        // Of the two candidate backgrounds, the one listed first by getTheBestBackgroundContrast
        // decides the text color: a dark color selects theme_dark_text_primary, and a light one
        // selects theme_light_text_primary.
        List<String> colors = ColorUtils.getTheBestBackgroundContrast(ThemeManager.getColorString(ThemeManager.getColor()), ThemeManager.getColorString(ThemeManager.getNeutralBubbleColor()));
        int color = Color.parseColor(colors.get(0));

        if (ColorUtils.isDark(color)) {
            v.setTextColor(context.getResources().getColor(R.color.theme_dark_text_primary));
        } else {
            v.setTextColor(context.getResources().getColor(R.color.theme_light_text_primary));
        }

        v.setTypeface(FontManager.getFont(context));
        return v;
    }


}
