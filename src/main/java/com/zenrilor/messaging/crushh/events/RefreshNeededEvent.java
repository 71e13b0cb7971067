/*
 * Signals that a refresh is needed and can carry a new status and a thread id; the no-argument
 * constructor leaves the defaults of an empty status and -1.
 */
package com.zenrilor.messaging.crushh.events;

public class RefreshNeededEvent {

    /**
     * -1 is the value a receiver sees when the event was built without a thread.
     */
    private long threadId = -1l;
    private String newStatus = "";

    public RefreshNeededEvent() {}

    public RefreshNeededEvent(String newStatus, long threadId) {
        this.newStatus = newStatus;
        this.threadId = threadId;
    }

    public String getNewStatus() {
        return newStatus;
    }
    public long getThreadId() {
        return threadId;
    }
}
