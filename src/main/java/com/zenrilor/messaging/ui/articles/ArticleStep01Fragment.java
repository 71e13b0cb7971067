/*
 * Builds the second pager page. It inflates its layout, enlarges the intro and slogan text, and
 * colors the start label with the theme's on-primary text color. Tapping start moves the pager to
 * index 2. During scrolling it repaints the activity background, the indicators and the start
 * label's background in the same way as the intro page.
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

public class ArticleStep01Fragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = ArticleStep01Fragment.class.getSimpleName();
    private CATextView start;
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_articles_step_01,
                container,
                false);
        start = view.findViewById(R.id.articles_start);
        // The text uses the on-primary color because the label sits on a background drawn in the
        // theme's primary color.
        start.setTextColor(ThemeManager.getTextOnColorPrimary());
        start.setOnClickListener(this);
        final TextView intro = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView slogan = (CATextView) view.findViewById(R.id.articles_slogan);
        intro.setTextSize(35);
        slogan.setTextSize(18);
        start.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.articles_start:
                // Index 2 in ArticlesPagerAdapter is ArticleStep02_01Fragment, the page right
                // after this one.
                mPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(ArticlesActivity activity, float offset)
    {
        Log.d(TAG, "offset: "+offset);
        activity.setColorBackground(ThemeManager.getBackgroundColor());
        activity.tintIndicators(ThemeManager.getColor());
        // The background choice splits on API level. A ripple is used from Lollipop on, and a
        // shape drawable sized to the label is used before it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            start.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        }
        else
        {
            start.setBackground(ThemeManager.getPressedColorShapeDrawableButton(start.getWidth(), start.getHeight()));
        }
    }
}
