/*
 * Callback for item clicks and removals, either by list position or by a sequence and hashed
 * message.
 */
package com.zenrilor.surveyui.interfaces;

public interface ChipUpdatesListener {
    void clickItem(int position);

    void removeItem(int position);

    void removeItem(String sequence, String hashedMessage);
}
