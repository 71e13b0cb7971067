package com.zenrilor.messaging.ui.messagelist;

/**
 * Takes the activity whose fields are to be injected.
 */
public interface MessageListActivity_GeneratedInjector {
  void injectMessageListActivity(MessageListActivity messageListActivity);
}
