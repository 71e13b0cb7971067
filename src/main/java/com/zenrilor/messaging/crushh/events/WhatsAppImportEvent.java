/*
 * Reports the outcome of a WhatsApp import: the contact name, how many messages were handled,
 * whether an error occurred and which ImportType ran. Every value is set once in the constructor
 * and has no setter, so a receiver reads exactly what the sender passed.
 */
package com.zenrilor.messaging.crushh.events;

import com.zenrilor.whatsapp.ImportType;

public class WhatsAppImportEvent {

    private ImportType eventImportType;
    private int numberOfMessages;
    private String contactName;
    private boolean error;

    public WhatsAppImportEvent(String contactName, int numberOfMessages, boolean error, ImportType importType) {
        this.contactName = contactName;
        this.numberOfMessages = numberOfMessages;
        this.eventImportType = importType;
        this.error = error;
    }

    public ImportType getEventImportType() {
        return eventImportType;
    }

    public int getNumberOfMessages() {
        return numberOfMessages;
    }

    public String getContactName() {
        return contactName;
    }

    public boolean isError() {
        return error;
    }
}
