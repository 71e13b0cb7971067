/*
 * Pairs a timestamp with free-text notes and formats the timestamp for display through
 * DateFormatter, using the application context.
 */
package com.zenrilor.messaging.crushh.models;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.utils.DateFormatter;

public class JournalRecord {

    private long timestamp;
    private String notes;

    public JournalRecord() {}

    public JournalRecord(long timestamp, String notes, int whatsAppDirection) {
        this.timestamp = timestamp;
        this.notes = notes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Uses the application context, so it needs no Activity, but it relies on MessagingApp already
     * being set up.
     */
    public String getFormattedTimestamp() {
        return DateFormatter.getMessageTimestamp(MessagingApp.getApplication().getApplicationContext(), timestamp);
    }

    public String getNotes() {
        return notes;
    }
}
