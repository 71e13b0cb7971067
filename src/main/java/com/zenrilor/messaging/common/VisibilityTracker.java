package com.zenrilor.messaging.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches views of an activity and reports which of them are on screen, e.g. to log an
 * impression once a card is seen. A view counts as visible when at least its own minimum
 * percentage of its area is on screen. Checks run after the screen is drawn, at most every
 * 100 ms, and the listener hears each check's visible and invisible views.
 */
public class VisibilityTracker {

    private static final long CHECK_DELAY_MS = 100;

    public interface VisibilityTrackerListener {
        void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
    }

    /**
     * The tracked views with their minimum visible percentage; views that are gone are dropped.
     */
    private final Map<View, Integer> mTrackedViews = new WeakHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Rect mClipRect = new Rect();
    private final View mRootView;
    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private VisibilityTrackerListener mListener;
    private boolean mCheckScheduled;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            mCheckScheduled = false;
            checkVisibility();
        }
    };

    public VisibilityTracker(Activity activity) {
        mRootView = activity.getWindow().getDecorView();
        mPreDrawListener = () -> {
            scheduleCheck();
            return true;
        };
        mRootView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
    }

    public void setVisibilityTrackerListener(VisibilityTrackerListener listener) {
        mListener = listener;
    }

    /**
     * Stops the reports: the listener is dropped and the tracker stops watching the screen.
     */
    public void removeVisibilityTrackerListener() {
        mListener = null;
        mHandler.removeCallbacks(mCheck);
        mCheckScheduled = false;
        ViewTreeObserver observer = mRootView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(mPreDrawListener);
        }
    }

    /**
     * Tracks the view, visible once minPercentageViewed percent of it is on screen. Adding it
     * again changes its percentage.
     */
    public void addView(View view, int minPercentageViewed) {
        mTrackedViews.put(view, minPercentageViewed);
        scheduleCheck();
    }

    private void scheduleCheck() {
        if (mCheckScheduled) {
            return;
        }
        mCheckScheduled = true;
        mHandler.postDelayed(mCheck, CHECK_DELAY_MS);
    }

    private void checkVisibility() {
        VisibilityTrackerListener listener = mListener;
        if (listener == null) {
            return;
        }
        List<View> visibleViews = new ArrayList<>();
        List<View> invisibleViews = new ArrayList<>();
        for (Map.Entry<View, Integer> entry : new ArrayList<>(mTrackedViews.entrySet())) {
            if (isVisible(entry.getKey(), entry.getValue())) {
                visibleViews.add(entry.getKey());
            } else {
                invisibleViews.add(entry.getKey());
            }
        }
        listener.onVisibilityChanged(visibleViews, invisibleViews);
    }

    private boolean isVisible(View view, int minPercentageViewed) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.getParent() == null
                || !view.isShown()) {
            return false;
        }
        if (!view.getGlobalVisibleRect(mClipRect)) {
            return false;
        }
        long visibleArea = (long) mClipRect.width() * mClipRect.height();
        long totalArea = (long) view.getWidth() * view.getHeight();
        return totalArea > 0 && visibleArea * 100 >= (long) minPercentageViewed * totalArea;
    }
}
