package com.zenrilor.messaging.interfaces;

/**
 * What a view runs to bring itself in line with a preference, registered through
 * LiveViewManager.registerView: once at registration and again whenever the preference changes.
 */
public interface LiveView {

    /**
     * Gets the key of the preference (CAPreference.getKey()); never null.
     */
    void refresh(String key);
}
