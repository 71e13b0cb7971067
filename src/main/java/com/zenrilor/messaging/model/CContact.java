package com.zenrilor.messaging.model;

/**
 * A contact as the Mei server and the contacts table know it: the phone number (with its raw
 * form and hash), the address-book contact id, and whether the number belongs to a Mei user and
 * has been uploaded. Fields start at the table's column defaults. This is not an address-book
 * Contact (com.zenrilor.messaging.data.Contact), which is built only by its own cache.
 */
public class CContact {
    private long cID;
    private int recipientID = -1;
    private long contactID;
    private int userID = -1;
    private String number = "";
    private String rawNumber = "";
    private String numberCode;
    private String numberCountry;
    private int contactType;
    private String name;
    private String userImage;
    private String label;
    private String description;
    private int isSync;
    /**
     * 1 when the number belongs to a Mei user.
     */
    private int isMember;
    private String createdAt;
    private String updatedAt;
    private String hashedNumber = "";
    /**
     * True once the contact has been uploaded to the server. Public because callers read it as a
     * field; isUploaded() and setUploaded give the same value.
     */
    public boolean isUploaded;

    public void setCID(long cID) {
        this.cID = cID;
    }

    public int getRecipientID() {
        return recipientID;
    }

    public void setRecipientID(int recipientID) {
        this.recipientID = recipientID;
    }

    public long getContactID() {
        return contactID;
    }

    public void setContactID(long contactID) {
        this.contactID = contactID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * The number as stored in the numbers column.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRawNumber() {
        return rawNumber;
    }

    public void setRawNumber(String rawNumber) {
        this.rawNumber = rawNumber;
    }

    public String getNumberCode() {
        return numberCode;
    }

    public String getNumberCountry() {
        return numberCountry;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    public int getIsMember() {
        return isMember;
    }

    public void setIsMember(int isMember) {
        this.isMember = isMember;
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

    public String getHashedNumber() {
        return hashedNumber;
    }

    public void setHashedNumber(String hashedNumber) {
        this.hashedNumber = hashedNumber;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }
}
