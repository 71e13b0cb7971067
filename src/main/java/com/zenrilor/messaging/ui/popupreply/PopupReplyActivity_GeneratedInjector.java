package com.zenrilor.messaging.ui.popupreply;

/**
 * Takes the activity whose fields are to be injected.
 */
public interface PopupReplyActivity_GeneratedInjector {
  void injectPopupReplyActivity(PopupReplyActivity popupReplyActivity);
}
