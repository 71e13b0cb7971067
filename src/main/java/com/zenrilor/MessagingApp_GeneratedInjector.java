package com.zenrilor;

/**
 * Takes the application whose fields are to be injected.
 */
public interface MessagingApp_GeneratedInjector {
  void injectMessagingApp(MessagingApp messagingApp);
}
