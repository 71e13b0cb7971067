/*
 * Hosts the welcome carousel: a ViewPager of pages from WelcomePagerAdapter, page indicators, back
 * and next arrows, and a skip button that reads next or done. While a scroll is under way,
 * onPageScrolled forwards offsets to the current page and to the following page when they
 * implement the scroll listener. onPageSelected updates the indicators, the arrows and the button
 * label. The skip button moves forward one page, or on the last page finishes with RESULT_OK. The
 * static isRunning flag is true from onCreate to onDestroy, and each onStop records WELCOME_SEEN.
 */
package com.zenrilor.messaging.ui.welcome;

import android.app.Activity;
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

public class WelcomeActivity extends CACompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * True when the latest scroll step increased position plus offset.
     */
    public boolean movingRight;
    /**
     * Previous position plus offset, the baseline for movingRight.
     */
    private float sumPositionAndPositionOffset;
    @BindView(R.id.welcome_pager)
    ViewPager mPager;
    @BindView(R.id.leftArrow)
    ImageView mPrevious;
    @BindView(R.id.rightArrow)
    ImageView mNext;

    @BindView(R.id.root)
    View mBackground;

    private WelcomePagerAdapter adapter;
    private ImageView[] mIndicators;
    @BindView(R.id.welcome_skip)
    CATextView mSkip;
    /**
     * Public and static; set true in onCreate and false in onDestroy.
     */
    public static boolean isRunning = false;
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);
        getSupportActionBar().hide(); // Hide Welcome activity actionbar
        isRunning = true;

        mBackground.setBackgroundColor(ThemeManager.getColor());

        mSkip.setOnClickListener(this);
        // Two indicator slots, matched to page indices 0 and 1 in onPageSelected.
        mIndicators = new ImageView[2];
        mIndicators[0] = (ImageView) findViewById(R.id.welcome_indicator_0);
        mIndicators[1] = (ImageView) findViewById(R.id.welcome_indicator_1);

        // The indicators, the skip button and both arrows start white.
        tintIndicators(Color.WHITE);

        // Shares the pager with every welcome page through BaseWelcomeFragment's static field.
        BaseWelcomeFragment.setPager(mPager);
        mPager.addOnPageChangeListener(this);

        adapter = new WelcomePagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(adapter);

        LiveViewManager.registerView(CAPreference.THEME, this, preference -> mBackground.setBackgroundColor(ThemeManager.getColor()));

        // Page 0 is shown first, so the back arrow starts hidden and disabled; onPageSelected
        // handles later page changes.
        if (mPrevious != null) {
            mPrevious.setEnabled(false);
            mPrevious.setAlpha(0f);
        }
    }

    public void setColorBackground(int color) {
        mBackground.setBackgroundColor(color);
    }

    public void tintIndicators(int color) {
        if (mIndicators != null) {
            for (ImageView indicator : mIndicators) {
                // SRC_ATOP keeps each icon's shape and replaces its colour.
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (mSkip != null) {
            mSkip.setTextColor(color);
        }
        if (mPrevious != null) {
            mPrevious.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (mNext != null) {
            mNext.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setFinished() {
        if (mSkip != null) {
            mSkip.setText(R.string.done);
            mSkip.setVisibility(View.VISIBLE);
        }
    }

    public void setNext() {
        if (mSkip != null) {
            mSkip.setText(R.string.next);
            mSkip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left edge, and positionOffset is the fraction of it scrolled
        // off, from 0 up to but not including 1.
        Fragment fragment = adapter.getItem(position);
        if (fragment instanceof BaseWelcomeFragment.WelcomeScrollListener) {
            ((BaseWelcomeFragment.WelcomeScrollListener) fragment).onScrollOffsetChanged(this, positionOffset);
        }
        Log.d(TAG, "adapter.getCount(): " + adapter.getCount());
        Log.d(TAG, "position: " + position);
        // The following page, if there is one, gets the complement: at position 0 with offset 0.3,
        // page 0 receives 0.3 and page 1 receives 0.7.
        if ((position + 1) < adapter.getCount()) {
            fragment = adapter.getItem(position + 1);
            if (fragment instanceof BaseWelcomeFragment.WelcomeScrollListener) {
                ((BaseWelcomeFragment.WelcomeScrollListener) fragment).onScrollOffsetChanged(this, 1f - positionOffset);
            }
        }
        // Compares with the last call: 0.3 then 0.5 sets movingRight to true, and 0.5 then 0.3
        // sets it to false.
        movingRight = (position + positionOffset) > sumPositionAndPositionOffset;
        sumPositionAndPositionOffset = (position + positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        if (mIndicators != null) {
            for (ImageView indicator : mIndicators) {
                // Dims every indicator, then brings the selected one to full opacity.
                indicator.setAlpha(0.05f);
            }
            mIndicators[position].setAlpha(1f);
        }

        if (mSkip != null) {
            mSkip.setVisibility(View.VISIBLE);
            // On the last page the label becomes done, otherwise next; with a count of 2, position
            // 1 is the last page.
            if ((position + 1) == adapter.getCount()) {
                setFinished();
            } else {
                setNext();
            }
        }

        if (mPrevious != null) {
            // The back arrow is shown and enabled only from the second page on.
            mPrevious.setEnabled(position > 0);
            mPrevious.setAlpha(position > 0 ? 1 : 0f);
        }
        if (mNext != null) {
            // The next arrow is hidden and disabled on the last page.
            mNext.setEnabled((position + 1) < adapter.getCount());
            mNext.setAlpha((position + 1) < adapter.getCount() ? 1 : 0f);
        }
    }

    @Override
    public void onPageScrollStateChanged(int mState) {
    }

    @Override
    public void onClick(View mView) {
        switch (mView.getId()) {
            case R.id.welcome_skip:
                // Short of the last page, animate one page forward; with a count of 2, item 0
                // moves to 1, and pressing on item 1 finishes the activity.
                if ((mPager != null) && ((mPager.getCurrentItem() + 1) < adapter.getCount())) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                } else {
                    // If at the end of the list, we'll fall through to finishing up the Activity
                    setResult(Activity.RESULT_OK, null);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so moving the activity to the background also marks the welcome as
        // seen.
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    public void moveLeft(View mView) {
        Log.d(TAG, "moveLeft: cliked");
        // Moves back only when the current page is not page 0.
        if ((mPager != null) && (mPager.getCurrentItem() > 0)) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    public void moveRight(View mView) {
        if ((mPager != null) && ((mPager.getCurrentItem()) < adapter.getCount())) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    public void skipThis(View view) {
        // Finishes at once with RESULT_OK from any page, without stepping through the remaining
        // pages.
        setResult(Activity.RESULT_OK, null);
        finish();
    }
}
