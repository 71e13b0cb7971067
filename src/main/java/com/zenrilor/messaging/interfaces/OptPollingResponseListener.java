package com.zenrilor.messaging.interfaces;

/**
 * Receives the outcome of a server call (polls, opt-ins, credits, user state): the response body
 * as text, or an error message.
 */
public interface OptPollingResponseListener {

    void onSuccess(String response);

    void onFailure(String error);
}
