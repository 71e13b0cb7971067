package com.zenrilor.messaging.interfaces;

import android.view.View;

/**
 * Called when a view is held much longer than a long click (see
 * ViewUtil.setOnVeryLongClickListener), with the view that was held.
 */
public interface OnVeryLongClickListener {

    void onVeryLongClick(View v);
}
