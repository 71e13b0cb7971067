/*
 * Builds the fourth pager page. It inflates its layout, enlarges the intro and slogan text, and
 * sets a themed next label that jumps the pager to index 4. While the page scrolls, it repaints
 * the activity background and indicators and restyles the next label. The label is touched only if
 * it has already been inflated.
 */
package com.zenrilor.messaging.ui.articles;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

public class ArticleStep02_02Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = ArticleStep02_02Fragment.class.getSimpleName();
    private CATextView next;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_articles_step_02_02,
                container,
                false);
        // The next label is kept in a field because onScrollOffsetChanged restyles it later.
        next =  view.findViewById(R.id.articles_next);
        next.setTextColor(ThemeManager.getTextOnColorPrimary());
        next.setOnClickListener(this);
        final TextView intro = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView slogan = (CATextView) view.findViewById(R.id.articles_slogan);
        intro.setTextSize(35);
        slogan.setTextSize(18);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.articles_next:
                // This page sits at index 3, so index 4 is the following page, the final
                // ArticleStep03Fragment.
                mPager.setCurrentItem(4);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(ArticlesActivity activity, float offset)
    {
        Log.d(TAG, "offset: "+offset);
        activity.setColorBackground(ThemeManager.getBackgroundColor());
        activity.tintIndicators(ThemeManager.getColor());
        // The activity can forward scroll offsets to this cached instance before onCreateView has
        // run, so next may still be null here.
        if(next != null) {
            // Ripple drawables need Lollipop. Before it, the shape drawable is sized from next's
            // current width and height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                next.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
            } else {
                next.setBackground(ThemeManager.getPressedColorShapeDrawableButton(next.getWidth(), next.getHeight()));
            }
        }
    }
}
