package com.zenrilor.messaging.interfaces;

import com.zenrilor.messaging.crushh.models.RichCard;

/**
 * Receives a stream card once it is ready; card.isSuccess() tells whether it could be filled.
 */
public interface StreamResponseListener {

    void onDone(RichCard card);
}
