package com.zenrilor.poll.interfaces;

import com.zenrilor.poll.models.SpinnerItem;

import java.util.HashSet;

/**
 * Told the whole current selection of a multi-select filter spinner each time it changes; the
 * set may be empty.
 */
public interface SpinnerOnItemSelectedListener {
    void onItemSelected(HashSet<SpinnerItem> selectedItems);
}
