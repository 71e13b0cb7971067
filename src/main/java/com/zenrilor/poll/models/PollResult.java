package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The poll results (or moderation) reply: the poll's state and audience, the respondent
 * demographics and the questions with their answers. "error" is set instead when the server
 * refuses. Percentages and the average age come as text. isModerating is device state set when
 * the moderator opened the poll.
 */
public class PollResult implements Serializable {

    @SerializedName("error")
    private String error;

    @SerializedName("poll_id")
    private int pollId;

    @SerializedName("title")
    private String title;

    @SerializedName("status")
    private String status;

    @SerializedName("is_sms_poll")
    private boolean isSmsType;

    /**
     * "general" or "winner".
     */
    @SerializedName("bid_type")
    private String bidType;

    /**
     * "detailed" (respondents listed per choice) or "aggregate" (a sum per choice).
     */
    @SerializedName("result_type")
    private String resultType;

    @SerializedName("winner_rewarded")
    private boolean isWinnerRewarded;

    @SerializedName("follower_count")
    private int followerCount;

    @SerializedName("number_of_respondents")
    private int numberOfRespondents;

    @SerializedName("avg_age_respondents")
    private String avgAgeRespondents;

    @SerializedName("number_male_respondents")
    private int numberMaleRespondents;

    @SerializedName("number_female_respondents")
    private int numberFemaleRespondents;

    @SerializedName("number_other_gender_respondents")
    private int numberOtherGenderRespondents;

    @SerializedName("percent_male_respondents")
    private String percentMaleRespondents;

    @SerializedName("percent_female_respondents")
    private String percentFemaleRespondents;

    @SerializedName("percent_other_gender_respondents")
    private String percentOtherGenderRespondents;

    @SerializedName("gender")
    private String gender;

    @SerializedName("household_income")
    private String householdIncome;

    @SerializedName("race")
    private String race;

    @SerializedName("political_party")
    private String politicalParty;

    @SerializedName("education")
    private String education;

    @SerializedName("employment_status")
    private String employmentStatus;

    @SerializedName("min_age")
    private String minAge;

    @SerializedName("max_age")
    private String maxAge;

    @SerializedName("interest_1")
    private String interest1;

    @SerializedName("interest_2")
    private String interest2;

    @SerializedName("interest_3")
    private String interest3;

    @SerializedName("interest_4")
    private String interest4;

    @SerializedName("questions")
    private ArrayList<QuestionsItem> questions;

    private boolean isModerating = false;

    public String getError() {
        return error;
    }

    public int getPollId() {
        return pollId;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSmsType() {
        return isSmsType;
    }

    public String getBidType() {
        return bidType;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public boolean isWinnerRewarded() {
        return isWinnerRewarded;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getNumberOfRespondents() {
        return numberOfRespondents;
    }

    public void setNumberOfRespondents(int numberOfRespondents) {
        this.numberOfRespondents = numberOfRespondents;
    }

    public String getAvgAgeRespondents() {
        return avgAgeRespondents;
    }

    public void setAvgAgeRespondents(String avgAgeRespondents) {
        this.avgAgeRespondents = avgAgeRespondents;
    }

    public int getNumberMaleRespondents() {
        return numberMaleRespondents;
    }

    public void setNumberMaleRespondents(int numberMaleRespondents) {
        this.numberMaleRespondents = numberMaleRespondents;
    }

    public int getNumberFemaleRespondents() {
        return numberFemaleRespondents;
    }

    public void setNumberFemaleRespondents(int numberFemaleRespondents) {
        this.numberFemaleRespondents = numberFemaleRespondents;
    }

    public int getNumberOtherGenderRespondents() {
        return numberOtherGenderRespondents;
    }

    public void setNumberOtherGenderRespondents(int numberOtherGenderRespondents) {
        this.numberOtherGenderRespondents = numberOtherGenderRespondents;
    }

    public String getPercentMaleRespondents() {
        return percentMaleRespondents;
    }

    public void setPercentMaleRespondents(String percentMaleRespondents) {
        this.percentMaleRespondents = percentMaleRespondents;
    }

    public String getPercentFemaleRespondents() {
        return percentFemaleRespondents;
    }

    public void setPercentFemaleRespondents(String percentFemaleRespondents) {
        this.percentFemaleRespondents = percentFemaleRespondents;
    }

    public String getPercentOtherGenderRespondents() {
        return percentOtherGenderRespondents;
    }

    public void setPercentOtherGenderRespondents(String percentOtherGenderRespondents) {
        this.percentOtherGenderRespondents = percentOtherGenderRespondents;
    }

    public String getGender() {
        return gender;
    }

    public String getHouseholdIncome() {
        return householdIncome;
    }

    public String getRace() {
        return race;
    }

    public String getPoliticalParty() {
        return politicalParty;
    }

    public String getEducation() {
        return education;
    }

    public String getEmploymentStatus() {
        return employmentStatus;
    }

    public String getMinAge() {
        return minAge;
    }

    public String getMaxAge() {
        return maxAge;
    }

    public String getInterest1() {
        return interest1;
    }

    public String getInterest2() {
        return interest2;
    }

    public String getInterest3() {
        return interest3;
    }

    public String getInterest4() {
        return interest4;
    }

    public ArrayList<QuestionsItem> getQuestions() {
        return questions;
    }

    /**
     * Named so that Kotlin sees the property isModerating.
     */
    public boolean getIsModerating() {
        return isModerating;
    }

    public void setIsModerating(boolean isModerating) {
        this.isModerating = isModerating;
    }
}
