/*
 * Fills a list of bubble-style names, one row per entry of values. Each row is drawn as a preview
 * of its bubble. The background drawable is chosen by comparing the R.array.BubbleTypes entry at
 * the same position with BubblePreferenceDialog's style constants, then tinted with the current
 * theme colours. Inflated rows are reused through a ViewHolder stored in the view tag. Drop-down
 * rows come from ArrayAdapter's own view and only get the theme text colour, the app font and a
 * twice-darkened primary background.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;

public class BubbleListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;

    /**
     * Caches the row's text view, so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder{
        MAEmojiTextView textView;
    }

    public BubbleListAdapter(Context context, String[] values) {

        super(context, R.layout.bubble_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        View rowView;
        // A recycled row carries the holder that was set as its tag when it was inflated here.
        if(convertView == null){
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.bubble_list_item, parent, false);
            holder.textView = rowView
                    .findViewById(R.id.txtViewBubbleType);
            rowView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        holder.textView.setText(values[position]);
        holder.textView.setTextColor(ThemeManager.getTextOnColorPrimary());

        // The same position indexes both values and BubbleTypes, so both arrays must list the
        // styles in the same order. A values array longer than BubbleTypes goes out of range here.
        String bubbleStyle = getContext().getResources().getStringArray(R.array.BubbleTypes)[position];
        // All style comparisons ignore case.
        if (bubbleStyle.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_NEW_STYLE)) {
            holder.textView.setBackgroundResource(R.drawable.message_sent_2);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            // The flag is true only when the sent-bubble colour equals the theme's primary colour.
            // The same rule applies in the classic and WhatsApp branches.
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
        }
        else if(bubbleStyle.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_CLASSIC_STYLE)) {
            holder.textView.setBackgroundResource(R.drawable.message_sent);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
        }
        else if(bubbleStyle.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_WHATSAPP_STYLE)) {
            holder.textView.setBackgroundResource(R.drawable.message_sent_3);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
        }
        else if(bubbleStyle.equalsIgnoreCase(BubblePreferenceDialog.BUBBLE_NONE_STYLE)) {
            // The "none" style is the only branch tinted with the background colour, and its flag
            // compares that colour with the primary colour.
            holder.textView.setBackgroundResource(R.drawable.bg_message);
            holder.textView.getBackground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getBackgroundColor() == ThemeManager.getColor());
        }
        else {
            // Any name that matches no known constant falls back to the plain message background
            // with the sent-bubble tint.
            holder.textView.setBackgroundResource(R.drawable.bg_message);
            holder.textView.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            holder.textView.setOnColorBackground(ThemeManager.getSentBubbleColor() == ThemeManager.getColor());
        }


        return rowView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast works only when the drop-down row's root view is a TextView.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTextColor(ThemeManager.getTextOnColorPrimary());
        view.setTypeface(FontManager.getFont(context));
        view.setBackgroundColor(ColorUtils.doubleDarken(ThemeManager.getColor()));

        return view;
    }
}
