package com.zenrilor.messaging.interfaces;

/**
 * Told when the recipients of a contact field change: a recipient is added, a selected chip is
 * tapped or a character is deleted.
 */
public interface OnRecipientChanged {

    void onRecipientChanged();
}
