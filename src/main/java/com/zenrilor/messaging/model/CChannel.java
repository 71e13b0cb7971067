package com.zenrilor.messaging.model;

/**
 * A group conversation on the Mei server, as stored in the channels table. Threads are tied to it
 * through CMessageConversion. Fields start at the table's column defaults.
 */
public class CChannel {
    private long channelID;
    private String name = "";
    private String topicID = "";
    /**
     * The members' user ids, as the server sends them.
     */
    private String userIDs = "";
    private int createdBy = -1;
    private String createdAt;
    private String updatedAt;
    /**
     * Id of the group picture in the images table, or -1 when the group has none.
     */
    private long groupProfileImageID = -1;
    /**
     * The picture's path on the file server.
     */
    private String groupProfileImagePath = "";

    public long getChannelID() {
        return channelID;
    }

    public void setChannelID(long channelID) {
        this.channelID = channelID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTopicID() {
        return topicID;
    }

    public void setTopicID(String topicID) {
        this.topicID = topicID;
    }

    public String getUserIDs() {
        return userIDs;
    }

    public void setUserIDs(String userIDs) {
        this.userIDs = userIDs;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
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

    public long getGroupProfileImageID() {
        return groupProfileImageID;
    }

    public void setGroupProfileImageID(long groupProfileImageID) {
        this.groupProfileImageID = groupProfileImageID;
    }

    public String getGroupProfileImagePath() {
        return groupProfileImagePath;
    }

    public void setGroupProfileImagePath(String groupProfileImagePath) {
        this.groupProfileImagePath = groupProfileImagePath;
    }
}
