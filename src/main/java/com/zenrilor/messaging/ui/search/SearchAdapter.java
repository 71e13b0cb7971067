package com.zenrilor.messaging.ui.search;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ClickyViewHolder;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.DateFormatter;

/**
 * The messages found by a search, one row each: who the message is with, when it was sent, and
 * its text with every occurrence of the search words highlighted. Taps go to the item click
 * listener with the row's SearchData.
 */
public class SearchAdapter extends RecyclerCursorAdapter<SearchAdapter.SearchViewHolder, SearchData> {

    private String mQuery = "";

    public SearchAdapter(CACompatActivity context) {
        super(context);
    }

    /**
     * The words to highlight in the shown rows; null highlights nothing.
     */
    public void setQuery(String query) {
        mQuery = query != null ? query : "";
        notifyDataSetChanged();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_search, parent, false);
        SearchViewHolder holder = new SearchViewHolder(mContext, view);
        view.setOnClickListener(holder);
        view.setOnLongClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        SearchData data = getItem(position);
        holder.mData = data;
        holder.mClickListener = mItemClickListener;

        Contact contact = Contact.get(data.address, true, false);
        holder.name.setText(contact != null ? contact.getName() : data.address);
        holder.date.setText(DateFormatter.getMessageTimestamp(mContext, data.date));
        holder.snippet.setText(highlight(data.body));

        holder.name.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.date.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        holder.snippet.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
    }

    @Override
    public SearchData getItem(int position) {
        mCursor.moveToPosition(position);
        return new SearchData(mCursor);
    }

    /**
     * Bold, in the theme colour, for each place the whole query appears, ignoring case.
     */
    private CharSequence highlight(String body) {
        if (body == null) {
            return "";
        }
        if (TextUtils.isEmpty(mQuery.trim())) {
            return body;
        }
        SpannableString text = new SpannableString(body);
        String query = mQuery.trim();
        int start = 0;
        while (start + query.length() <= body.length()) {
            if (body.regionMatches(true, start, query, 0, query.length())) {
                int end = start + query.length();
                text.setSpan(new ForegroundColorSpan(ThemeManager.getColor()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = end;
            } else {
                start++;
            }
        }
        return text;
    }

    static class SearchViewHolder extends ClickyViewHolder<SearchData> {
        CATextView name;
        CATextView date;
        CATextView snippet;

        SearchViewHolder(CACompatActivity context, View itemView) {
            super(context, itemView);
            name = itemView.findViewById(R.id.search_name);
            date = itemView.findViewById(R.id.search_date);
            snippet = itemView.findViewById(R.id.search_snippet);
        }
    }
}
