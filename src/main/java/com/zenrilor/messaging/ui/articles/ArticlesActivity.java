/*
 * Hosts a five-page walkthrough in a ViewPager, with dot indicators, left and right arrows, and a
 * skip label. onCreate binds views through ButterKnife and hands the pager and this activity to
 * BaseArticlesFragment's static setters so pages can navigate and call back. It then installs
 * ArticlesPagerAdapter. Scroll events go to the current and next page fragments, which recolor the
 * shared background and controls. Page selection updates the indicator alpha and the arrow state,
 * and every onStop records the WELCOME_SEEN preference.
 */
package com.zenrilor.messaging.ui.articles;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;

import java.util.Objects;

public class ArticlesActivity extends CACompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private static final String TAG = ArticlesActivity.class.getSimpleName();
    @BindView(R.id.articles_pager)
    ViewPager mPager;

    @BindView(R.id.leftArrow)
    ImageView mPrevious;

    @BindView(R.id.rightArrow)
    ImageView mNext;

    @BindView(R.id.root)
    View mBackground;

    @BindView(R.id.articles_skip)
    CATextView mSkip;

    /**
     * There is one indicator per page. onPageSelected indexes this array by page position, so its
     * length has to match ArticlesPagerAdapter.getCount.
     */
    private ImageView[] mIndicators;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_articles);
        ButterKnife.bind(this);

        // requireNonNull throws if the theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        mBackground.setBackgroundColor(ThemeManager.getColor());

        mSkip.setOnClickListener(this);

        mIndicators = new ImageView[]
                {
                        (ImageView) findViewById(R.id.articles_indicator_0),
                        (ImageView) findViewById(R.id.articles_indicator_1),
                        (ImageView) findViewById(R.id.articles_indicator_2),
                        (ImageView) findViewById(R.id.articles_indicator_3),
                        (ImageView) findViewById(R.id.articles_indicator_4)
                };
        // The indicators start out white. They are retinted with the theme color once a page
        // fragment reports a scroll offset.
        tintIndicators(Color.WHITE);

        // These static setters must run before setAdapter, because the pages the adapter creates
        // read mPager and mContext.
        BaseArticlesFragment.setPager(mPager);
        BaseArticlesFragment.setContext(this);
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(new ArticlesPagerAdapter(getSupportFragmentManager()));
        // When the THEME preference changes, the background is repainted with the new theme color.
        LiveViewManager.registerView(CAPreference.THEME, this, s -> {
            mBackground.setBackgroundColor(ThemeManager.getColor());
        });
        // Page 0 is shown first and has no page before it, so the previous arrow starts disabled
        // and fully transparent.
        if (mPrevious != null) {
            mPrevious.setEnabled(false);
            mPrevious.setAlpha(0f);
        }
    }

    public void setColorBackground(int color)
    {
        mBackground.setBackgroundColor(color);
    }

    public void tintIndicators(int color)
    {
        if(mIndicators != null)
        {
            for(ImageView iv: mIndicators)
            {
                iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        if(mSkip != null)
        {
            mSkip.setTextColor(color);
        }
        if(mPrevious != null)
        {
            mPrevious.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if(mNext != null)
        {
            mNext.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setFinished()
    {
        if(mSkip != null)
        {
            mSkip.setText(R.string.welcome_finish);
            mSkip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // getItem goes straight to the adapter's cache and returns the same fragment instance that
        // the pager is showing, creating it if it is missing.
        final Fragment currentShowing = ((ArticlesPagerAdapter) Objects.requireNonNull(mPager.getAdapter())).getItem(position);
        if(currentShowing instanceof BaseArticlesFragment.ArticlesScrollListener)
        {
            ((BaseArticlesFragment.ArticlesScrollListener)currentShowing).onScrollOffsetChanged(this, positionOffset);
        }
        // While dragging from page p toward p+1, positionOffset rises from 0 to 1 and the next
        // page gets the complement. For example, an offset of 0.3 sends 0.3 to page p and 0.7 to
        // page p+1. On the last page there is no p+1.
        int newPos = position + 1;
        if(newPos < mPager.getAdapter().getCount())
        {
            final Fragment nextShowing = ((ArticlesPagerAdapter) mPager.getAdapter()).getItem(newPos);
            if(nextShowing instanceof BaseArticlesFragment.ArticlesScrollListener)
            {
                ((BaseArticlesFragment.ArticlesScrollListener)nextShowing).onScrollOffsetChanged(this, 1.0f - positionOffset);
            }
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        if(mIndicators != null)
        {
            for(ImageView iv: mIndicators)
            {
                // Unselected dots drop to 0.05 alpha and only the selected one is fully opaque.
                iv.setAlpha(0.05f);
            }
            mIndicators[position].setAlpha(1f);
        }
        if(mSkip != null)
        {
            mSkip.setVisibility(View.VISIBLE);
        }
        if(mPrevious != null)
        {
            mPrevious.setEnabled(position > 0);
            mPrevious.setAlpha(position > 0 ? 1f : 0f);
        }
        if(mNext != null)
        {
            // On the last page, position 4 gives newPos 5, which equals the count of 5, so the
            // right arrow is disabled and hidden.
            int newPos = position + 1;
            mNext.setEnabled(newPos < Objects.requireNonNull(mPager.getAdapter()).getCount());
            mNext.setAlpha(newPos >= mPager.getAdapter().getCount() ? 0f : 1f);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // nothing
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.articles_skip:
                // Both this branch and skipThis return RESULT_OK with no data and close the
                // walkthrough.
                setResult(RESULT_OK, null);
                finish();
                break;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // This is set on every stop, including when the app merely goes to the background, not
        // only when the walkthrough is finished.
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
    }

    /**
     * The View parameter matches the signature Android needs for a method named in a layout's
     * onClick attribute.
     */
    public void moveLeft(View view)
    {
        Log.d(TAG, "moveLeft: cliked");
        if(mPager != null && mPager.getCurrentItem() > 0)
        {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    public void moveRight(View view)
    {
        // 4 is the last index of the five pages, so moving right stops there.
        if(mPager != null && mPager.getCurrentItem() < 4)
        {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    public void skipThis(View view)
    {
        setResult(RESULT_OK, null);
        finish();
    }
}
