/*
 * Mutable holder for a contact id, which stays null until setContactId is called.
 */
package com.zenrilor.messaging.crushh.events;

public class ShowMeiAlertEvent {

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    private String contactId;

}
