/*
 * Callback that receives the new scroll offset as a float whenever it changes.
 */
package com.zenrilor.messaging.ui.messagelist;

public interface MessageListScrollListener {
    void onScrollOffsetChanged(float offset);
}
