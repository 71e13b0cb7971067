package com.zenrilor.messaging.model;

/**
 * An in-app notification from the Mei server (poll results, chat requests, feedback replies),
 * stored in the mei_notifications table until MainActivity has shown it as a dialog.
 */
public class MeiNotification {
    /**
     * -1 until the row is stored; insertNotification inserts a new row for -1.
     */
    private long id = -1;
    private String title;
    private String body;
    /**
     * Type-specific payload, for example the poll id of a chat request.
     */
    private String data;
    private int type;
    private boolean read;
    /**
     * Creation time in ms since the epoch; a stored row replaces it with its own time.
     */
    private long timestamp = System.currentTimeMillis();
    private boolean specificUser;
    /**
     * Time in ms since the epoch after which the notification is no longer shown; 0 never
     * expires.
     */
    private long expiry;
    private String response;
    private int priorityLevel;
    private String contact;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * May be null; MainActivity then picks a title from the type.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSpecificUser() {
        return specificUser;
    }

    public void setSpecificUser(boolean specificUser) {
        this.specificUser = specificUser;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    public void setPriorityLevel(int priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
