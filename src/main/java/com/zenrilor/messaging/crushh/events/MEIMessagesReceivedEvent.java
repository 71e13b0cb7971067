package com.zenrilor.messaging.crushh.events;

/**
 * EventBus event posted after new Mei alert messages are stored for a contact. The contact id is
 * the number (or its hash) the messages were stored under, so listeners can ignore other contacts.
 */
public class MEIMessagesReceivedEvent {

    private final String contactId;

    public MEIMessagesReceivedEvent(String contactId) {
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }
}
