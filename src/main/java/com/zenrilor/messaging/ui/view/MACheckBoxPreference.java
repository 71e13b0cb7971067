/*
 * A checkbox preference that hands long presses to a listener set through setOnLongClickListener.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class MACheckBoxPreference extends CheckBoxPreference implements View.OnLongClickListener {

    private View.OnLongClickListener onLongClickListener;
    public MACheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MACheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MACheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MACheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Returns the delegate's result; with no delegate set it returns true, so the long press is
     * still consumed.
     */
    @Override
    public boolean onLongClick(final View view) {
        if (onLongClickListener != null) {
            return onLongClickListener.onLongClick(view);
        }

        return true;
    }

    public void setOnLongClickListener(final View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }
}
