package com.zenrilor.messaging.interfaces;

/**
 * Receives a personality profile as JSON text. A contact's (friend's) profile comes with the
 * contact's user id through the two-argument onSuccess; onFailure gets the error message.
 */
public interface PersonalityResponseListener {

    void onSuccess(String jsonAsAString);

    void onSuccess(String jsonAsAString, int userId);

    void onFailure(String error);
}
