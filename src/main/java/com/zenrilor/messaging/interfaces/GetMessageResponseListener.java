package com.zenrilor.messaging.interfaces;

/**
 * Receives the outcome of downloading a follow message (CFirebaseMessagingService.getFollowMessage):
 * a success note, or the reason it failed, such as "Non Authentic Call".
 */
public interface GetMessageResponseListener {

    void onSuccess(String message);

    void onFailure(String error);
}
