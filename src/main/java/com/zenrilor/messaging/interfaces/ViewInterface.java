package com.zenrilor.messaging.interfaces;

/**
 * The view a Presenter drives from its model.
 */
public interface ViewInterface {

    /**
     * Clears what the view shows, before the presenter fills it again.
     */
    void reset();
}
