package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The answer to an "ask Mei" question: the text to show (HTML allowed) and, for questions about a
 * contact, the estimated chance as a fraction from 0 to 1. The screen also builds one itself for
 * errors and delayed answers, with the contact's name.
 */
public class AskMeiResponse implements Serializable {

    @SerializedName("display_text")
    private String displayText;

    @SerializedName("crush_percent")
    private float crushPercent;

    @SerializedName("contact_name")
    private String contactName;

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public float getCrushPercent() {
        return crushPercent;
    }

    public void setCrushPercent(float crushPercent) {
        this.crushPercent = crushPercent;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}
