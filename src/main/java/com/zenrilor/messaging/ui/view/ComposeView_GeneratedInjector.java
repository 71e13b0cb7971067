package com.zenrilor.messaging.ui.view;

/**
 * Takes the view whose fields are to be injected.
 */
public interface ComposeView_GeneratedInjector {
  void injectComposeView(ComposeView composeView);
}
