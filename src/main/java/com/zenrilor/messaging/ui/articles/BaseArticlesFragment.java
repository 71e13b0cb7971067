/*
 * Base fragment for the articles screens that holds the hosting activity and view pager in static
 * fields, so all subclasses share the same two references; setContext and setPager must be called
 * before a subclass reads them.
 */
package com.zenrilor.messaging.ui.articles;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.messaging.ui.base.CAFragment;

public class BaseArticlesFragment extends CAFragment {

    public interface ArticlesScrollListener {
        void onScrollOffsetChanged(ArticlesActivity articlesActivity, float scrollOffset);
    }

    /**
     * Static, so this stays null until setContext runs and is replaced for every instance when it
     * is called again.
     */
    protected static ArticlesActivity mContext;
    protected static ViewPager mPager;

    public BaseArticlesFragment() {
        super();
    }

    public static void setPager(ViewPager pager) {
        mPager = pager;
    }

    public static void setContext(ArticlesActivity articlesActivity) {
        mContext = articlesActivity;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
