package com.zenrilor.messaging.crushh.models;

/**
 * The action a poll choice text carries in its prefix (see StreamService.extractType): open a
 * link, compose a message to a number, or dial a number.
 */
public enum RCSActionType {
    urlAction,
    composeAction,
    dialerAction
}
