/*
 * Builds the last pager page. It inflates its layout, enlarges the intro and slogan text, and
 * tells the hosting activity that the walkthrough is finished. During scrolling it applies the
 * theme background and the indicator tint.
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

public class ArticleStep03Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener
{
    public static String TAG = ArticleStep03Fragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_articles_step_03,
                container,
                false);
        final TextView intro = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView slogan = (CATextView) view.findViewById(R.id.articles_slogan);
        intro.setTextSize(35);
        slogan.setTextSize(18);
        // mContext is the ArticlesActivity registered through BaseArticlesFragment.setContext.
        // This call runs whenever the view is inflated, which the pager may do before this page is
        // actually on screen, and it changes the skip label to the finish text.
        mContext.setFinished();
        return view;
    }

    @Override
    public void onScrollOffsetChanged(ArticlesActivity activity, float offset)
    {
        Log.d(TAG, "offset: "+offset);
        activity.setColorBackground(ThemeManager.getBackgroundColor());
        activity.tintIndicators(ThemeManager.getColor());
    }
}
