package com.zenrilor.messaging.ui.messagelist;

/**
 * Takes the fragment whose fields are to be injected.
 */
public interface MessageListFragment_GeneratedInjector {
  void injectMessageListFragment(MessageListFragment messageListFragment);
}
