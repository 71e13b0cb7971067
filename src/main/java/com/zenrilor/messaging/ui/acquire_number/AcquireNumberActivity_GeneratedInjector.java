package com.zenrilor.messaging.ui.acquire_number;

/**
 * Takes the activity whose fields are to be injected.
 */
public interface AcquireNumberActivity_GeneratedInjector {
  void injectAcquireNumberActivity(AcquireNumberActivity acquireNumberActivity);
}
