/*
 * Models a poll read from JSON through Gson: its title, id, credits per response, an in-house flag
 * and its list of Questions. Polls sort by pollId in ascending order through compareTo. The
 * Questions themselves sort separately, by their own question order.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Poll implements Serializable, Comparable<Poll> {

    /**
     * Stays null when the JSON has no questions key, so callers of getQuestions should handle null
     * as well as an empty list.
     */
    @SerializedName("questions")
    private ArrayList<Questions> questions;
    @SerializedName("poll_title")
    private String pollTitle;
    @SerializedName("poll_id")
    private long pollId;
    @SerializedName("is_in_house_questionnaire")
    private boolean isInHouseQuestionnaire;
    /**
     * Kept as a String exactly as it arrives, so any arithmetic on credits needs parsing first.
     */
    @SerializedName("credits_per_response")
    private String creditsPerResponse;

    public String getPollTitle() {
        return pollTitle;
    }

    public void setPollTitle(String pollTitle) {
        this.pollTitle = pollTitle;
    }

    public boolean isInHouseQuestionnaire() {
        return isInHouseQuestionnaire;
    }

    public void setInHouseQuestionnaire(boolean inHouseQuestionnaire) {
        isInHouseQuestionnaire = inHouseQuestionnaire;
    }

    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    public ArrayList<Questions> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Questions> questions) {
        this.questions = questions;
    }

    /**
     * Orders by pollId with explicit comparisons, which avoids overflow from subtracting two
     * longs; for example ids 7 and 12 give -1.
     */
    @Override
    public int compareTo(Poll o) {
        if(this.getPollId() < o.getPollId())
            return -1;
        else if(this.getPollId() > o.getPollId())
            return 1;
        else
            return 0;
    }

    public String getCreditsPerResponse() {
        return creditsPerResponse;
    }

    public void setCreditsPerResponse(String creditsPerResponse) {
        this.creditsPerResponse = creditsPerResponse;
    }

    public void setConnectMeiPoll(boolean isConnectMeiPoll) {
    }

    public void setPollInHouseType(String pollInHouseType) {
    }
}
