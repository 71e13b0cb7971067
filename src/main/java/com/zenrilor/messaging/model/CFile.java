package com.zenrilor.messaging.model;

/**
 * A file attachment sent through the Mei server, as stored in the files table. fileID is the
 * server's id and path the file's path on the file server. pathLocal stays "" for a file that is
 * not downloaded; ContactsDatabase.addFile only writes it for a row that is already stored.
 */
public class CFile {
    private long fileID;
    private String name = "";
    private String path = "";
    private String pathLocal = "";
    private int userID = -1;
    private long channelID = -1;
    private String createdAt;
    private String updatedAt;

    public long getFileID() {
        return fileID;
    }

    public void setFileID(long fileID) {
        this.fileID = fileID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathLocal() {
        return pathLocal;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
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

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
