package com.zenrilor.messaging.ui.base;

/**
 * interface for notifying that we released a mei media control
 */

public interface MediaListener {
    /**
     * No argument is passed, so implementers must track the released control themselves.
     */
    void droppedControl();
}
