/*
 * Holds one message parsed by Gson: ids, contact, status, text, response options and choices,
 * subtype and display time. It is Serializable, and compareTo orders messages by meiMessageId. The
 * contact name and number, plus the display time, have setters so they can be changed after
 * parsing.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MeiMessage implements Serializable, Comparable<MeiMessage> {

    @SerializedName("mei_message_id")
    private int meiMessageId;
    @SerializedName("contact_name")
    private String contactName;
    @SerializedName("contact_number")
    private String contactNumber;
    @SerializedName("status")
    private String status;
    @SerializedName("mei_message_text")
    private String meiMessageText;
    @SerializedName("response_options")
    private String responseOptions;
    @SerializedName("response_choices")
    private ArrayList<Choices> responseChoices;
    @SerializedName("subtype")
    private String subtype;
    @SerializedName("mei_message_type_id")
    private long meiMessageTypeId;
    /**
     * Stays 0 unless the JSON supplies display_timestamp or setDisplayTimestamp is called, so 0
     * means no display time was given.
     */
    @SerializedName("display_timestamp")
    private long displayTimestamp = 0L;

    public long getMeiMessageTypeId() {
        return meiMessageTypeId;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Returns the list object itself, so changes made by a caller show up here; it is null when
     * the JSON had no response_choices.
     */
    public ArrayList<Choices> getResponseChoices() {
        return responseChoices;
    }

    public String getResponseOptions() {
        return responseOptions;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getMeiMessageId() {
        return meiMessageId;
    }

    public String getMeiMessageText() {
        return meiMessageText;
    }

    public long getDisplayTimestamp() {
        return displayTimestamp;
    }

    public void setDisplayTimestamp(long displayTimestamp) {
        this.displayTimestamp = displayTimestamp;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Ascending by meiMessageId, compared directly; equal ids give 0.
     */
    @Override
    public int compareTo(MeiMessage o) {
        if(getMeiMessageId() < o.getMeiMessageId()) {
            return -1;
        } else if(getMeiMessageId() > o.getMeiMessageId()) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
}
