package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One person who answered a question: the answer's id and text, the demographic tags the server
 * knows for them, and whether the creator may start a chat with them. choicePosition is set on
 * the device: the index of the choice (or text answer) the row came from, used by the filters.
 */
public class RespondentsItem implements Serializable {

    @SerializedName("hashed_user_id")
    private String hashedUserId;

    @SerializedName("answer_id")
    private long answerId;

    @SerializedName("answer_text")
    private String answerText;

    @SerializedName("winner")
    private boolean isWinner;

    @SerializedName("allow_conversation")
    private boolean allowConversation;

    /**
     * Kept as text, such as "34"; readers parse it when they need a number.
     */
    @SerializedName("age")
    private String age;

    @SerializedName("gender")
    private String gender;

    @SerializedName("race")
    private String race;

    @SerializedName("political_party")
    private String politicalParty;

    @SerializedName("parental_status")
    private String parentalStatus;

    @SerializedName("marital_status")
    private String maritalStatus;

    @SerializedName("language")
    private String languageCode;

    @SerializedName("household_income")
    private String householdIncome;

    @SerializedName("employment_status")
    private String employmentStatus;

    @SerializedName("education")
    private String education;

    private int choicePosition;

    public String getHashedUserId() {
        return hashedUserId;
    }

    public long getAnswerId() {
        return answerId;
    }

    public String getAnswerText() {
        return answerText;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public boolean isAllowConversation() {
        return allowConversation;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public String getRace() {
        return race;
    }

    public String getPoliticalParty() {
        return politicalParty;
    }

    public String getParentalStatus() {
        return parentalStatus;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getHouseholdIncome() {
        return householdIncome;
    }

    public String getEmploymentStatus() {
        return employmentStatus;
    }

    public String getEducation() {
        return education;
    }

    public int getChoicePosition() {
        return choicePosition;
    }

    public void setChoicePosition(int choicePosition) {
        this.choicePosition = choicePosition;
    }
}
