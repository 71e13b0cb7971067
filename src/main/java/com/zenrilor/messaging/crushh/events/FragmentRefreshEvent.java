package com.zenrilor.messaging.crushh.events;

/**
 * Sticky EventBus event asking MainActivity to rebuild its inbox tabs, posted after a label's
 * visibility changes. It carries nothing: receiving it is the whole message, and the receiver
 * removes it so a later register does not rebuild the tabs again.
 */
public class FragmentRefreshEvent {

    public FragmentRefreshEvent() {}
}
