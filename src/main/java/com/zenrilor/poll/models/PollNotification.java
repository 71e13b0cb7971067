/*
 * Holds a poll notification's expiry time as text, required responses, amount paid, credits per
 * response, bid type and winner pool. Values come from the six-argument constructor or from Gson
 * through the SerializedName keys. Every numeric field is a float, but the setters accept only
 * ints.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PollNotification implements Serializable{

    /**
     * There is no no-argument constructor, so Gson creates instances without running this one and
     * sets the fields straight from JSON.
     */
    public PollNotification(String pollExpiryTime, float numberOfResponsesRequired, float amountPaidForPoll, float creditsPerResponse, String bidType, float winnerPoll) {
        this.pollExpiryTime = pollExpiryTime;
        this.numberOfResponsesRequired = numberOfResponsesRequired;
        this.amountPaidForPoll = amountPaidForPoll;
        this.creditsPerResponse = creditsPerResponse;
        this.bidType = bidType;
        this.winnerPoll = winnerPoll;
    }

    @SerializedName("poll_expiry_time")
    private String pollExpiryTime;

    @SerializedName("number_of_responses_required")
    private float numberOfResponsesRequired;

    @SerializedName("amount_paid_for_poll")
    private float amountPaidForPoll;

    @SerializedName("credits_per_response")
    private float creditsPerResponse;

    @SerializedName("bid_type")
    private String bidType;

    /**
     * The field winnerPoll is read from the key winner_pool.
     */
    @SerializedName("winner_pool")
    private float winnerPoll;

    public String getPollExpiryTime() {
        return pollExpiryTime;
    }

    public void setPollExpiryTime(String pollExpiryTime) {
        this.pollExpiryTime = pollExpiryTime;
    }

    public float getNumberOfResponsesRequired() {
        return numberOfResponsesRequired;
    }

    /**
     * The int widens to float: 5 is stored as 5.0f.
     */
    public void setNumberOfResponsesRequired(int numberOfResponsesRequired) {
        this.numberOfResponsesRequired = numberOfResponsesRequired;
    }

    public float getAmountPaidForPoll() {
        return amountPaidForPoll;
    }

    /**
     * Because this takes an int, fractional amounts such as 2.5 can only arrive through the
     * constructor or JSON. Ints above 16,777,216 may round when widened to float.
     */
    public void setAmountPaidForPoll(int amountPaidForPoll) {
        this.amountPaidForPoll = amountPaidForPoll;
    }

    public float getCreditsPerResponse() {
        return creditsPerResponse;
    }

    public void setCreditsPerResponse(int creditsPerResponse) {
        this.creditsPerResponse = creditsPerResponse;
    }


    public String getBidType() {
        return bidType;
    }

    public void setBidType(String bidType) {
        this.bidType = bidType;
    }

    public float getWinnerPoll() {
        return winnerPoll;
    }

    public void setWinnerPoll(int winnerPoll) {
        this.winnerPoll = winnerPoll;
    }

}
