package com.zenrilor.messaging.model;

import com.zenrilor.messaging.crushh.models.Parts;

import java.util.ArrayList;

/**
 * A message that went through the Mei server, or the local record of an incognito message, as
 * stored in the messages table. messageID is the server's id and stays -1 for a message the server
 * has not numbered; ContactsDatabase.addMessage then keys the row by localMessageId, the id of the
 * message in the system store. Fields start at the table's column defaults.
 */
public class CMessage {
    private long mID;
    private long messageID = -1;
    private int userID = -1;
    private long threadID = -1;
    private String topicID = "";
    private long channelID = -1;
    private String content;
    private int isRead;
    /**
     * The server's error state; 2 marks a message that is not delivered to this device.
     */
    private int isError;
    private int hasSelected;
    /**
     * 1 when the message carries a file or image, with its id in fileId.
     */
    private int hasAttachment;
    private int messageFrom;
    /**
     * The server's message type: 1 for an incognito message, 2 for a group message.
     */
    private int messageType;
    private int isSync;
    private String createdAt;
    private String updatedAt;
    private long fileId = -1;
    private boolean image;
    private String filePath = "";
    private long localMessageId = -1;
    /**
     * The reaction flag code, 0 for none.
     */
    private int flag;
    private String flagText = "";
    private boolean incognito;
    private ArrayList<Parts> parts;

    public void setMID(long mID) {
        this.mID = mID;
    }

    public long getMessageID() {
        return messageID;
    }

    public void setMessageID(long messageID) {
        this.messageID = messageID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public long getThreadID() {
        return threadID;
    }

    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }

    public String getTopicID() {
        return topicID;
    }

    public void setTopicID(String topicID) {
        this.topicID = topicID;
    }

    public long getChannelID() {
        return channelID;
    }

    public void setChannelID(long channelID) {
        this.channelID = channelID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getIsError() {
        return isError;
    }

    public void setIsError(int isError) {
        this.isError = isError;
    }

    public int getHasSelected() {
        return hasSelected;
    }

    public void setHasSelected(int hasSelected) {
        this.hasSelected = hasSelected;
    }

    public int getHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(int hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public int getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(int messageFrom) {
        this.messageFrom = messageFrom;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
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

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    /**
     * True when the attachment is an image (stored in the images table), false for a file.
     */
    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getLocalMessageId() {
        return localMessageId;
    }

    public void setLocalMessageId(long localMessageId) {
        this.localMessageId = localMessageId;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getFlagText() {
        return flagText;
    }

    public void setFlagText(String flagText) {
        this.flagText = flagText;
    }

    public boolean isIncognito() {
        return incognito;
    }

    /**
     * Same value as isIncognito. Kotlin reads and writes the flag as the property incognito, which
     * needs a getter of this name beside setIncognito.
     */
    public boolean getIncognito() {
        return incognito;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    /**
     * The MMS parts of the message, or null for a text message.
     */
    public ArrayList<Parts> getParts() {
        return parts;
    }

    public void setParts(ArrayList<Parts> parts) {
        this.parts = parts;
    }
}
