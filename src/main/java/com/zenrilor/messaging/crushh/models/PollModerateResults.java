/*
 * Holds one poll's moderation outcome as delivered in JSON: the poll id and title, a moderation
 * status string, a bid type, whether a winner was selected and any rejection reason. Gson fills
 * the fields through the SerializedName keys, so renaming a field leaves its key unchanged.
 * Results sort by poll id, which lets a list line up with polls sorted the same way.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PollModerateResults implements Serializable, Comparable<PollModerateResults> {
    @SerializedName("poll_id")
    private long pollId;
    @SerializedName("poll_title")
    private String title;
    /**
     * Status is free text from the JSON; this class applies no fixed set of values to it.
     */
    @SerializedName("poll_moderation_status")
    private String status;
    @SerializedName("bid_type")
    private String bidType;
    @SerializedName("winner_selected")
    private boolean isWinnerSelected;
    /**
     * May stay null when the JSON omits rejection_reason.
     */
    @SerializedName("rejection_reason")
    private String rejectionReason;

    public String getBidType() {
        return bidType;
    }

    public void setBidType(String bidType) {
        this.bidType = bidType;
    }

    public boolean isWinnerSelected() {
        return isWinnerSelected;
    }

    public void setWinnerSelected(boolean winnerSelected) {
        isWinnerSelected = winnerSelected;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    /**
     * Returns -1, 1 or 0 from direct long comparisons, so poll ids 3 and 9 order as 3 before 9.
     */
    @Override
    public int compareTo(PollModerateResults o) {
        if(this.getPollId() < o.getPollId())
            return -1;
        else if(this.getPollId() > o.getPollId())
            return 1;
        else
            return 0;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }

    public void setRejectionReason(String rejectionReason) {
        this.rejectionReason = rejectionReason;
    }
}
