package com.zenrilor.messaging.interfaces;

/**
 * Told when every message of a stream batch has been processed; the loader's counters then hold
 * the batch's results.
 */
public interface StreamResultsResponseListener {

    void onDone();
}
