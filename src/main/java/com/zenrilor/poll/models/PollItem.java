/*
 * Describes one poll in a list of polls, as Gson reads it through the SerializedName keys. It
 * holds string status and dates for each stage, a numeric id, title, description, whether the user
 * created or answered the poll, a campaign type and two flags. Getters and setters copy values
 * without checks. Four string constants give type values, but no field here is checked against
 * them.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PollItem implements Serializable {

    @SerializedName("status")
    private String status;

    @SerializedName("created_date")
    private String createdDate;

    @SerializedName("opened_date")
    private String openedDate;

    @SerializedName("closed_date")
    private String closedDate;

    @SerializedName("rejected_date")
    private String rejectedDate;

    /**
     * The Java name approveDate maps the JSON key approved_date, so the field can be renamed while
     * the annotation keeps the Gson mapping intact.
     */
    @SerializedName("approved_date")
    private String approveDate;

    @SerializedName("poll_id")
    private int pollId;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("creator_or_respondent")
    private String participationType;

    /**
     * Boolean from is_sms_poll; a missing key leaves it false.
     */
    @SerializedName("is_sms_poll")
    private boolean smsType;

    @SerializedName("campaign_type")
    private String campaignType;


    /**
     * The accessors are isConnectMeiPoll and setConnectMeiPoll, dropping the is prefix only on the
     * setter.
     */
    @SerializedName("is_connect_mei_poll")
    private boolean isConnectMeiPoll;


    /**
     * Being static, these constants are skipped by Gson and never appear in an item's serialized
     * form.
     */
    public static final String POLL_TYPE = "poll";
    public static final String QUIZ_TYPE = "quiz";

    /**
     * CHAT_BOT_SMS_TYPE and AD_CAMPAIGN_TYPE hold the strings chatbot and campaign; the class
     * itself compares campaignType with neither.
     */
    public static final String CHAT_BOT_SMS_TYPE="chatbot";
    public static final String  AD_CAMPAIGN_TYPE="campaign";
    public String getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(String campaignType) {
        this.campaignType = campaignType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setClosedDate(String closedDate) {
        this.closedDate = closedDate;
    }

    public String getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(String approveDate) {
        this.approveDate = approveDate;
    }


    public boolean isConnectMeiPoll() {
        return isConnectMeiPoll;
    }

    public void setConnectMeiPoll(boolean connectMeiPoll) {
        isConnectMeiPoll = connectMeiPoll;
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

    public void setOpenedDate(String openedDate) {
        this.openedDate = openedDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSmsType(boolean smsType) {
        this.smsType = smsType;
    }

    public String getClosedDate() {
        return closedDate;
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

    public String getOpenedDate() {
        return openedDate;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSmsType() {
        return smsType;
    }

    public String getStatus() {
        return status;
    }
}
