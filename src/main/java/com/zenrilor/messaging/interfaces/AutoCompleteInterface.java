/*
 * Single no-argument callback for implementers to react to onItemSelected.
 */
package com.zenrilor.messaging.interfaces;

public interface AutoCompleteInterface {
    void onItemSelected();
}
