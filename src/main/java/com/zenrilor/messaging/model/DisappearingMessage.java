/*
 * Plain data holder for one disappearing message, with no checks or logic. It has the same fields
 * as CExplodeMessage plus a message URI, but its id is reached through getEmID and setEmID.
 */
package com.zenrilor.messaging.model;

import android.net.Uri;

public class DisappearingMessage {
    /**
     * Read and written only through getEmID and setEmID.
     */
    private long dmID;
    private String content;
    /**
     * Holds the delay as text, while delayMillis holds it in milliseconds. The setters do not sync
     * the two values.
     */
    private String delay;
    /**
     * Holds the URI of the message. It is the only field that CExplodeMessage does not have.
     */
    private Uri messageUri;
    private int type;
    private String recipientNumber;
    private int createdBy;
    private long channelID;
    private long threadID;
    private String createdAt;
    private String updatedAt;
    private long delayMillis;
    private boolean isDataMessage;

    @Override
    public String toString() {
        // Builds a debug string of every field, with string fields in single quotes. The URI is
        // printed through its own toString.
        return "DisappearingMessage{" +
                "dmID=" + dmID +
                ", content='" + content + '\'' +
                ", delay='" + delay + '\'' +
                ", messageUri=" + messageUri +
                ", type=" + type +
                ", recipientNumber='" + recipientNumber + '\'' +
                ", createdBy=" + createdBy +
                ", channelID=" + channelID +
                ", threadID=" + threadID +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", delayMillis=" + delayMillis +
                ", isDataMessage=" + isDataMessage +
                '}';
    }
    public void setMessageUri(Uri messageUri) {
        this.messageUri = messageUri;
    }
    public Uri getMessageUri() {
        return messageUri;
    }
    public long getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Returns dmID under the accessor name that CExplodeMessage uses for its emID.
     */
    public long getEmID() {
        return dmID;
    }

    /**
     * Writes dmID, not a separate emID field.
     */
    public void setEmID(long dmID) {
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




    /**
     * The boolean getter keeps the "is" prefix, while the setter below drops it.
     */
    public boolean isDataMessage() {
        return isDataMessage;
    }

    public void setDataMessage(boolean dataMessage) {
        isDataMessage = dataMessage;
    }
}
