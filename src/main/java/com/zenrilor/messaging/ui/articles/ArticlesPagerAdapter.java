/*
 * Supplies the five walkthrough pages to the ViewPager. Each fragment is created on first request,
 * and the same instance is returned afterwards. ArticlesActivity also calls getItem directly to
 * reach the live fragments while a scroll is in progress, which depends on this cache returning
 * the same objects.
 */
package com.zenrilor.messaging.ui.articles;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ArticlesPagerAdapter extends FragmentPagerAdapter
{
    private Fragment[] mFragments;

    ArticlesPagerAdapter(final FragmentManager fm)
    {
        super(fm);
        // The array length alone sets the page count that getCount reports, so adding a page means
        // growing this array and adding a case below.
        mFragments = new Fragment[5];
    }

    @Override
    public Fragment getItem(final int i)
    {
        // The first request for index i creates its fragment, and later requests return that same
        // instance.
        if(mFragments[i] == null)
        {
            switch(i)
            {
                case 0:
                    mFragments[i] = new ArticleIntroFragment();
                    break;
                case 1:
                    mFragments[i] = new ArticleStep01Fragment();
                    break;
                case 2:
                    mFragments[i] = new ArticleStep02_01Fragment();
                    break;
                case 3:
                    mFragments[i] = new ArticleStep02_02Fragment();
                    break;
                case 4:
                    mFragments[i] = new ArticleStep03Fragment();
                    break;
                default:
                    Log.e("ArticlesPagerAdapter", "Uh oh, the pager requested a fragment at index "+i+"which doesn't exist");
                    break;
            }
        }
        return mFragments[i];
    }

    @Override
    public int getCount()
    {
        return mFragments.length;
    }
}
