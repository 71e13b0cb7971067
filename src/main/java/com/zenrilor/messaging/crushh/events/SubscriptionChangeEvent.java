package com.zenrilor.messaging.crushh.events;

/**
 * Sticky EventBus event posted when the stored subscription state changed, so the subscriptions
 * screen reloads it. It carries nothing: receiving it is the whole message.
 */
public class SubscriptionChangeEvent {

    public SubscriptionChangeEvent() {}
}
