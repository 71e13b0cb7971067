/*
 * Base for welcome pages: holds one pager reference shared by every page and defines the
 * scroll-offset callback that WelcomeActivity drives.
 */
package com.zenrilor.messaging.ui.welcome;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.messaging.ui.base.CAFragment;

public class BaseWelcomeFragment extends CAFragment {
    public interface WelcomeScrollListener {
        void onScrollOffsetChanged(WelcomeActivity mWelcomeActivity, float offset);
    }

    /**
     * Static, so every page sees the same pager; WelcomeActivity sets it once in onCreate through
     * setPager.
     */
    protected static ViewPager mPager;

    public static void setPager(ViewPager mPager) {
        BaseWelcomeFragment.mPager = mPager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Do nothing
    }

}
