package com.zenrilor.messaging.interfaces;

import java.util.List;

/**
 * Receives the numbers chosen in a contact picker once the user is done selecting.
 */
public interface OnDone {

    void onDone(List<String> list);
}
