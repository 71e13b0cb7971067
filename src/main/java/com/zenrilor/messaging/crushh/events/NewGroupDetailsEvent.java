package com.zenrilor.messaging.crushh.events;

/**
 * EventBus event posted when a group's picture has been downloaded and its local path saved in
 * the database. It carries that path.
 */
public class NewGroupDetailsEvent {

    private final String filePath;

    public NewGroupDetailsEvent(String filePath) {
        this.filePath = filePath;
    }
}
