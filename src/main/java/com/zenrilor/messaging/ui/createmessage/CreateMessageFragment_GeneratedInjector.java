/*
 * Declares one hook that receives a CreateMessageFragment for injection.
 */
package com.zenrilor.messaging.ui.createmessage;

public interface CreateMessageFragment_GeneratedInjector {
  void injectCreateMessageFragment(CreateMessageFragment createMessageFragment);
}
