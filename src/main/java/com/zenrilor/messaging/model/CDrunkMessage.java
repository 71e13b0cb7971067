package com.zenrilor.messaging.model;

/**
 * A scheduled ("drunk") message waiting in the drunk_messages table until its delay has passed;
 * ScheduledMessageReceiver then sends it. delay is a timestamp string in the format the readers
 * compare it with. type is the send type (Transaction.DATA_MESSAGE for a data message).
 * recipientNumber may hold several numbers separated by commas. Fields start at the table's
 * column defaults.
 */
public class CDrunkMessage {
    private long dmID;
    private String content = "";
    private String delay;
    private int type = 2;
    private String recipientNumber = "";
    private int createdBy = -1;
    private long channelID = -1;
    private long threadID = -1;
    private String createdAt;
    private String updatedAt;
    /**
     * Id of the placeholder message in the store, -1 when there is none.
     */
    private long localMessageId = -1;

    public long getDmID() {
        return dmID;
    }

    public void setDmID(long dmID) {
        this.dmID = dmID;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
}
