/*
 * Spinner that reports its popup opening and closing to a listener. performClick marks it open and
 * notifies the listener. When the window regains focus after that, onWindowFocusChanged treats
 * this as the popup closing and fires the closed event.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatSpinner;

public class MASpinner extends AppCompatSpinner {
    private OnSpinnerEventsListener mListener;
    /**
     * True from a click until performClosedEvent runs.
     */
    private boolean mOpenInitiated = false;

    public MASpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }

    /**
     * Public so callers can signal a close themselves; it also resets the open flag.
     */
    public void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed();
        }
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("MASpinner","onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        // Focus changes before any click, or after a close, are ignored.
        if (!hasBeenOpened()) {
            return;
        }

        if (hasFocus) {
            Log.i("MASpinner","closing popup");
            performClosedEvent();
        }
    }

    public interface OnSpinnerEventsListener {

        void onSpinnerOpened();

        void onSpinnerClosed();

    }
}
