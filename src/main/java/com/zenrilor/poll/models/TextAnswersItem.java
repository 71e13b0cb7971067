package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

/**
 * A respondent's answer to a free-form question: the respondent's fields plus the typed text.
 * isSelected marks it while the creator picks winners.
 */
public class TextAnswersItem extends RespondentsItem {

    @SerializedName("text")
    private String text;

    private boolean isSelected = false;

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
