package com.zenrilor.messaging.interfaces;

/**
 * Told when a personality or Mei message request has ended, so the running ball animation can
 * stop.
 */
public interface PersonalityAnimationStop {

    void onPersonalityFinished();
}
