package com.zenrilor.messaging.ui.labels;

/**
 * Told by a label row when its label was shown or hidden (onUpdate, with the label's id) or
 * deleted (onRemove, with the row's adapter position).
 */
public interface LabelUpdateListener {

    void onUpdate(Long labelId);

    void onRemove(int position);
}
