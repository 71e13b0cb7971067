package com.zenrilor.surveyui;

/**
 * EventBus event posted once the server accepted a new poll, so the poll creator screens close.
 * It carries nothing: receiving it is the whole message.
 */
public class PollCreatedEvent {

    public PollCreatedEvent() {}
}
