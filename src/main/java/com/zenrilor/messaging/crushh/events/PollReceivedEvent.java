package com.zenrilor.messaging.crushh.events;

/**
 * EventBus event saying new polls were stored, so the inbox poll view reloads them. It carries
 * nothing: receiving it is the whole message.
 */
public class PollReceivedEvent {

    public PollReceivedEvent() {}
}
