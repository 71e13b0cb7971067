/*
 * Builds the first page of the articles pager. It inflates the intro layout, recolors three named
 * paths of the logo vector with the current theme colors, and sets the start label to move the
 * pager to page 1. ArticlesActivity calls onScrollOffsetChanged while this page scrolls, which
 * repaints the activity background, the indicator tint and the start label's pressed-state
 * background.
 */
package com.zenrilor.messaging.ui.articles;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.devs.vectorchildfinder.VectorChildFinder;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;

public class ArticleIntroFragment extends BaseArticlesFragment implements BaseArticlesFragment.ArticlesScrollListener, View.OnClickListener
{
    public static String TAG = ArticleIntroFragment.class.getSimpleName();
    private CATextView start;

    AppCompatImageView meiLogo;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_articles_intro,
                container,
                false);
        start = view.findViewById(R.id.articles_start);
        meiLogo = view.findViewById(R.id.mei_logo_header);
        // VectorChildFinder looks up paths inside the vector drawable by name. The names come from
        // string resources and must match path names in ic_mei_logo_plain.
        VectorChildFinder vectorDrawable = new VectorChildFinder(mContext, R.drawable.ic_mei_logo_plain, meiLogo);
        vectorDrawable.findPathByName(getString(R.string.envelope)).setFillColor(ThemeManager.getTextOnColorPrimary());
        vectorDrawable.findPathByName(getString(R.string.envelope_ball)).setFillColor(ThemeManager.getTextOnColorPrimary());
        vectorDrawable.findPathByName(getString(R.string.envelope_background)).setFillColor(ThemeManager.getColor());
        // The path colors were changed in place, so the image view is invalidated to make it
        // redraw with them.
        meiLogo.invalidate();
        start.setTextColor(ThemeManager.getTextOnColorPrimary());
        start.setOnClickListener(this);
        final TextView intro = (CATextView) view.findViewById(R.id.articles_intro);
        final TextView slogan = (CATextView) view.findViewById(R.id.articles_slogan);
        // setTextSize with one float argument is in scaled pixels (sp), so these sizes follow the
        // user's font scale.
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
                // mPager is the pager that ArticlesActivity hands to BaseArticlesFragment. Index 1
                // is ArticleStep01Fragment in ArticlesPagerAdapter.
                mPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(ArticlesActivity activity, float offset)
    {
        Log.d(TAG, "offset: "+offset);
        activity.setColorBackground(ThemeManager.getBackgroundColor());
        activity.tintIndicators(ThemeManager.getColor());
        // Ripple drawables need Lollipop. Older versions get a shape drawable sized from the
        // label's current width and height, which are 0 until layout has run.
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
