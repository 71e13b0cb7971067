/*
 * Models a filter chip that is either a plain filter, built from a title and a filter type, or a
 * tag tied to a backend key and value, a conversation thread, a label number and a phone number.
 * tagClear removes the tag. For a custom label it deletes the thread's label row from
 * ContactsDatabase and publishes a custom_tags_redacted event. For a backend tag it publishes the
 * backend key with the value redact. Otherwise it only asks TagDataHandler to update its
 * listeners.
 */
package com.zenrilor.messaging.crushh.models;

import android.util.Pair;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.database.ContactsDatabase;

public class Tag {
    private String displayTitle;
    private String filterType;
    /**
     * Only set when the second constructor gets a non-null backendKey, so getBackendKeyVals may
     * return null.
     */
    private Pair<String, String> backendValues = null;
    private String number;

    /**
     * -1 marks no custom label; the first constructor leaves both threadId and label at -1.
     */
    private long threadId = -1;
    private long label = -1;

    private long timestampEvent;

    /**
     * Public and mutable, defaulting to true; no method here reads it.
     */
    public boolean closable = true;

    public Tag(String displayTitle, String filterType) {
        this.displayTitle = displayTitle;
        this.filterType = filterType;
    }

    /**
     * A null backendKey drops the backend value entirely, even if backendValue is non-null. The
     * label arrives as int and is widened to long.
     */
    public Tag(String displayTitle, String backendKey, String backendValue, long threadId, int label, String number) {
        this.displayTitle = displayTitle;
        if(backendKey != null) {
            this.backendValues = new Pair<>(backendKey, backendValue);
        }

        this.threadId = threadId;
        this.label = label;
        this.number = number;
    }

    public long getTimestampEvent() {
        return timestampEvent;
    }

    public void setTimestampEvent(long timestampEvent) {
        this.timestampEvent = timestampEvent;
    }

    public String getFilterType() {
        return filterType;
    }

    public Pair<String, String> getBackendKeyVals() {
        return backendValues;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void tagClear() {
        // Both ids must be set; a tag with a thread but label -1 skips the database delete.
        if(threadId != -1 && label != -1) {
            // Delete custom label tag from database.
            ContactsDatabase contactsDatabase = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());
            contactsDatabase.removeLabel(threadId, label);
            // Trigger callbacks.
            TagDataHandler.publishValues(new Pair<>("custom_tags_redacted", displayTitle));
            TagDataHandler.finish(number);
        }

        // Publish the backend key of the redacted tag.
        if (backendValues != null) {
            TagDataHandler.publishValues(new Pair<>(backendValues.first, "redact"));
            TagDataHandler.finish(number);
        } else {
            TagDataHandler.updateListeners();
        }
    }
}
