/*
 * Carries one follow-on discussion tied to a poll, filled by Gson through the SerializedName keys
 * and read back through plain getters and setters that check nothing. Status, dates and user ids
 * stay raw strings, so any parsing or comparison is left to callers. Being Serializable, a whole
 * record can be passed between components, for example as an Intent extra.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PollDiscussionsItem implements Serializable {

    @SerializedName("follow_on_discussion_status")
    private String status;

    @SerializedName("created_date")
    private String createdDate;

    @SerializedName("rejected_date")
    private String rejectedDate;

    @SerializedName("ended_date")
    private String endedDate;

    /**
     * Read from creator_or_recipient; no constants for its values exist here, so callers compare
     * it as a plain string.
     */
    @SerializedName("creator_or_recipient")
    private String participationType;

    /**
     * threadId and followNumber have no SerializedName, so Gson fills them only from keys named
     * exactly threadId and followNumber. Otherwise they stay null until a setter runs.
     */
    private String threadId;

    private String followNumber;

    @SerializedName("recipient_id")
    private String recipientId;

    /**
     * The only numeric field; a missing poll_id leaves it at 0.
     */
    @SerializedName("poll_id")
    private int pollId;

    @SerializedName("poll_title")
    private String title;

    @SerializedName("approved_date")
    private String approvedDate;

    @SerializedName("recipient_nickname")
    private String nickName;

    /**
     * recipientId and recipientUserId come from two different keys, recipient_id and
     * recipient_user_id, and are kept apart.
     */
    @SerializedName("recipient_user_id")
    private String recipientUserId;

    @SerializedName("creator_user_id")
    private String creatorUserId;

    public String getFollowNumber() {
        return followNumber;
    }

    public void setFollowNumber(String followNumber) {
        this.followNumber = followNumber;
    }

    public String getThreadId() { return threadId; }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public String getRecipientUserId() {
        return recipientUserId;
    }

    public void setRecipientUserId(String recipientUserId) {
        this.recipientUserId = recipientUserId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setEndedDate(String endedDate) {
        this.endedDate = endedDate;
    }

    public String getApprovedDate() {
        return approvedDate;
    }

    public void setApprovedDate(String approvedDate) {
        this.approvedDate = approvedDate;
    }

    public String getParticipationType() {
        return participationType;
    }

    public void setParticipationType(String participationType) {
        this.participationType = participationType;
    }


    public void setRejectedDate(String rejectedDate) {
        this.rejectedDate = rejectedDate;
    }

    public void setPollId(int pollId) {
        this.pollId = pollId;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public String getEndedDate() {
        return endedDate;
    }

    public String getRejectedDate() {
        return rejectedDate;
    }

    public int getPollId() {
        return pollId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }


}
