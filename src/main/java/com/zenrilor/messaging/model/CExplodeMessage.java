/*
 * Plain data holder for one exploding message, with a getter and a setter for each field and no
 * checks or logic. The timestamps are kept as unparsed strings.
 */
package com.zenrilor.messaging.model;

public class CExplodeMessage{
    private long emID;
    private String content;
    /**
     * The delay is kept as text here and as milliseconds in delayMillis. No setter keeps the two
     * in step, so a caller that changes one must also update the other.
     */
    private String delay;
    private long delayMillis;
    /**
     * This flag is read through isDataMessage() and written through setDataMessage(), the usual
     * boolean accessor naming.
     */
    private boolean isDataMessage;
    private int type;
    private String recipientNumber;
    /**
     * createdBy is an int, not a number string like recipientNumber.
     */
    private int createdBy;
    private long channelID;
    private long threadID;
    private String createdAt;
    private String updatedAt;

    @Override
    public String toString() {
        // Builds a debug string of every field. String fields are wrapped in single quotes, so a
        // null field shows as 'null'.
        return "CExplodeMessage{" +
                "emID=" + emID +
                ", content='" + content + '\'' +
                ", delay='" + delay + '\'' +
                ", delayMillis=" + delayMillis +
                ", isDataMessage=" + isDataMessage +
                ", type=" + type +
                ", recipientNumber='" + recipientNumber + '\'' +
                ", createdBy=" + createdBy +
                ", channelID=" + channelID +
                ", threadID=" + threadID +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }

    /**
     * Returns the stored millisecond value as is; it is never derived from the delay text.
     */
    public long getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public long getEmID() {
        return emID;
    }

    public void setEmID(long emID) {
        this.emID = emID;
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

    public boolean isDataMessage() {
        return isDataMessage;
    }

    /**
     * The setter drops the "is" prefix of the field name, while the getter keeps it.
     */
    public void setDataMessage(boolean dataMessage) {
        isDataMessage = dataMessage;
    }
}
