package com.zenrilor.messaging.ui.messagelist;

/**
 * Takes the fragment whose fields are to be injected.
 */
public interface MessageListFragmentLegacy_GeneratedInjector {
  void injectMessageListFragmentLegacy(MessageListFragmentLegacy messageListFragmentLegacy);
}
