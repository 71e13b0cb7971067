package com.zenrilor.messaging.crushh.events;

/**
 * Event naming the contact that a Mei alert concerns.
 */
public class ShowMeiAlertEvent {

    public String getContactId() {
        return contactId;
    }

    private String contactId;

}
