package com.zenrilor.messaging.model;

/**
 * Links a conversation thread of the system store to a Mei channel (the message_conversion
 * table). One channel can be linked to several threads. channelID starts at -1, no channel.
 */
public class CMessageConversion {
    private long threadID;
    private long channelID = -1;
    private String createdAt;

    public long getThreadID() {
        return threadID;
    }

    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }

    public long getChannelID() {
        return channelID;
    }

    public void setChannelID(long channelID) {
        this.channelID = channelID;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
