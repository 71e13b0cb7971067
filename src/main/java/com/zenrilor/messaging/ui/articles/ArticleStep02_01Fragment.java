/*
 * Builds the third pager page. It inflates its layout and enlarges the intro and slogan text.
 * While the page scrolls, it sets the activity background to the theme background color and tints
 * the indicators with the theme color. onClick reacts only to the articles_start id.
 */
package com.zenrilor.messaging.ui.articles;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

public class ArticleStep02_01Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = ArticleStep02_01Fragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_articles_step_02_01,
                container,
                false);
        final TextView intro = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView slogan = (CATextView) view.findViewById(R.id.articles_slogan);
        // Both sizes are in sp, matching the other pages of the pager, which use 35 for the intro
        // and 18 for the slogan.
        intro.setTextSize(35);
        slogan.setTextSize(18);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.articles_start:
                // Index 1 is ArticleStep01Fragment in ArticlesPagerAdapter.
                mPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(ArticlesActivity activity, float offset)
    {
        Log.d(TAG, "offset: "+offset);
        // The colors do not depend on the offset, so every scroll callback applies the same
        // colors.
        activity.setColorBackground(ThemeManager.getBackgroundColor());
        activity.tintIndicators(ThemeManager.getColor());
    }
}
