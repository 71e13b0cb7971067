package com.zenrilor.messaging.interfaces;

/**
 * Receives whether the server accepted a change of the user's state.
 */
public interface UpdateUserStateResponseListener {

    void onSuccess();

    void onFailure();
}
