package com.zenrilor.messaging.ui.acquire_number;

/**
 * Takes the fragment whose fields are to be injected.
 */
public interface AcquireNumberFragment_GeneratedInjector {
  void injectAcquireNumberFragment(AcquireNumberFragment acquireNumberFragment);
}
