package com.zenrilor.messaging.ui.createmessage;

/**
 * Takes the activity whose fields are to be injected.
 */
public interface CreateMessageActivity_GeneratedInjector {
  void injectCreateMessageActivity(CreateMessageActivity createMessageActivity);
}
