package com.zenrilor.messaging.ui.popupreply;

import android.os.Bundle;

import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * Activity that the user can close by dragging its content off an edge of the window, as the
 * popups and the quick reply are closed. Its window content is moved into a SwipeBackLayout once
 * the content is set; everything else behaves as in CACompatActivity. For what lies behind to show
 * during the drag, the activity's theme must be translucent or floating.
 */
public class SwipeBackActivity extends CACompatActivity {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    /**
     * The content is in place by now (subclasses set it in onCreate), so it can be moved into the
     * swipe layout.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mSwipeBackLayout.attachToActivity(this);
    }
}
