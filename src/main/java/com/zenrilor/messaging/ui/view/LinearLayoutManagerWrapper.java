package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager for lists whose cursor can change under a running layout. The
 * RecyclerView then reports an inconsistency as IndexOutOfBoundsException; this manager logs it
 * and skips that layout pass instead of crashing, and the next data change lays the list out
 * again.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {
    private static final String TAG = "LinearLayoutManager";

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "Inconsistent adapter data during layout", e);
        }
    }

    /**
     * Predictive animations need both the old and the new layout to match the adapter, which a
     * swapped cursor does not guarantee, so they are turned off.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
