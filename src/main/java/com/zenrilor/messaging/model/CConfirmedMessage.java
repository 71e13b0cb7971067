package com.zenrilor.messaging.model;

import com.zenrilor.messaging.crushh.models.Parts;

import java.util.ArrayList;

/**
 * A sent Mei message waiting for the server's delivery confirmation, as stored in the
 * confirm_messages table. When no confirmation comes in time, ConfirmedMessageReceiver reports it
 * to the server and sends it again as SMS or MMS. mID is the server's message id, 0 while no
 * message is stored; localMessageId is the message's id in the system store. Fields start at the
 * table's column defaults.
 */
public class CConfirmedMessage {
    private long cmID;
    private long mID;
    private String content = "";
    private String delay;
    private String recipientNumber = "";
    private int createdBy = -1;
    private long channelID = -1;
    private long threadID = -1;
    private String createdAt;
    private String updatedAt;
    private long localMessageId = -1;
    private ArrayList<Parts> messageParts;

    public long getCmID() {
        return cmID;
    }

    public void setCmID(long cmID) {
        this.cmID = cmID;
    }

    public long getmID() {
        return mID;
    }

    public void setmID(long mID) {
        this.mID = mID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public String getRecipientNumber() {
        return recipientNumber;
    }

    public void setRecipientNumber(String recipientNumber) {
        this.recipientNumber = recipientNumber;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public long getChannelID() {
        return channelID;
    }

    public void setChannelID(long channelID) {
        this.channelID = channelID;
    }

    public long getThreadID() {
        return threadID;
    }

    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getLocalMessageId() {
        return localMessageId;
    }

    public void setLocalMessageId(long localMessageId) {
        this.localMessageId = localMessageId;
    }

    /**
     * The MMS parts to send again, or null for a text message.
     */
    public ArrayList<Parts> getParts() {
        return messageParts;
    }

    public void setMessageParts(ArrayList<Parts> messageParts) {
        this.messageParts = messageParts;
    }
}
