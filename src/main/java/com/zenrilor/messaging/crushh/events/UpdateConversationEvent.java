package com.zenrilor.messaging.crushh.events;

/**
 * EventBus event posted when a conversation's recipients or name changed, so views showing that
 * conversation refresh. It carries nothing: receiving it is the whole message.
 */
public class UpdateConversationEvent {

    public UpdateConversationEvent() {}
}
