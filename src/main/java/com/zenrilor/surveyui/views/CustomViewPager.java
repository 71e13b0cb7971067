package com.zenrilor.surveyui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrilor.personality.NonSwipeableViewPager;

/**
 * The poll creator's pager. Whether the user may swipe between pages is switched with
 * setSwipeable; NonSwipeableViewPager does the blocking of swipes and arrow keys.
 */
public class CustomViewPager extends NonSwipeableViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        setPagingEnabled(swipeable);
    }
}
