package com.zenrilor.messaging.crushh.interfaces;

import java.util.List;

/**
 * Receives the outcome of an upload or API request. onSuccess comes with the response text, and
 * with a list of strings when the request returns one (such as the permissions it asked for);
 * onProgress reports how far a running transfer is, as two counts.
 */
public interface IAPIResponseListener {

    void onSuccess(String response);

    void onSuccess(String response, List<String> list);

    void onFailure(String error);

    void onProgress(long progress, long total);
}
