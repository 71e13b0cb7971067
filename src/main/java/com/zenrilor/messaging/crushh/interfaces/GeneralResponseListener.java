package com.zenrilor.messaging.crushh.interfaces;

/**
 * Receives the outcome of a background task or request: a result text (often empty) on success,
 * or an error message (often empty) on failure.
 */
public interface GeneralResponseListener {

    void onSuccess(String result);

    void onFailure(String error);
}
