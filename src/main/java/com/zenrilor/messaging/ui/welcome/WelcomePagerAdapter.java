package com.zenrilor.messaging.ui.welcome;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The welcome pages, in order: the Mei alerts page, then the labelled inbox page. WelcomeActivity
 * has one indicator per page, and the inbox page is the one that blends the background and
 * indicators as it slides in from the right, so it comes second.
 */
public class WelcomePagerAdapter extends FragmentPagerAdapter {

    /**
     * getItem hands out these same instances, so the scroll offsets WelcomeActivity forwards reach
     * the pages that are on screen.
     */
    private final List<Fragment> mPages = new ArrayList<>();

    public WelcomePagerAdapter(FragmentManager fragmentManager) {
        // Only the page on screen is resumed, so the inbox page's arrow animation runs only while
        // it is shown.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPages.add(new WelcomeAIFragment());
        mPages.add(new WelcomeLabelsFragment());
    }

    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    /**
     * After the activity is recreated the fragment manager hands back the pages it restored rather
     * than the ones built above; those restored pages replace them, so getItem keeps returning the
     * fragments that are actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        mPages.set(position, page);
        return page;
    }
}
