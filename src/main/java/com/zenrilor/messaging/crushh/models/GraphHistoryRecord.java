/*
 * Holds one day of conversation metrics parsed by Gson, each metric kept as separate values for
 * the user and the contact. The balance methods scale both values into the min/max range supplied
 * by GraphHistory and return how the contact's share compares with the user's. The timestamp is
 * stored as a day count and turned into milliseconds on request.
 */
package com.zenrilor.messaging.crushh.models;

import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GraphHistoryRecord implements Serializable
{
    /**
     * Counted in days, not milliseconds; getTimestamp does the conversion.
     */
    @SerializedName("ts")   private long ts;
    @SerializedName("val")  private float val;
    @SerializedName("engagement")   private float engagement;
    @SerializedName("interest") private float interest;

    @SerializedName("daily_initiation_score_me") private float userInitiationCount;
    @SerializedName("daily_initiation_score_them") private float contactInitiationCount;
    @SerializedName("daily_text_count_me") private float userTextCount;
    @SerializedName("daily_text_count_them") private float contactTextCount;
    @SerializedName("daily_avg_length_me") private float userTextLength;
    @SerializedName("daily_avg_length_them") private float contactTextLength;
    @SerializedName("trailing_avg_response_score_me") private float userResponseScore;
    @SerializedName("trailing_avg_response_score_them") private float contactResponseScore;
    @SerializedName("daily_question_count_me") private float userQuestionCount;
    @SerializedName("daily_question_count_them") private float contactQuestionCount;
    @SerializedName("daily_emoji_count_me") private float userEmojiCount;
    @SerializedName("daily_emoji_count_them") private float contactEmojiCount;

    public float getEngagement() {
        return engagement;
    }

    /**
     * Multiplies by DateUtils.DAY_IN_MILLIS, so ts = 2 gives 172800000. The result is boxed as a
     * Long.
     */
    public Long getTimestamp()
    {
        return this.ts * DateUtils.DAY_IN_MILLIS;
    }

    public float getBalance()
    {
        return val;
    }

    public float getInterest()
    {
        return interest;
    }

    /**
     * Every balance method passes the contact value first, so results above 1 lean to the contact
     * and below 1 to the user.
     */
    public float getAvgTextLengthBalance(float minFactor, float maxFactor)
    {
        return calcScore(contactTextLength, userTextLength, minFactor, maxFactor);
    }

    public float getTextCountBalance(float minFactor, float maxFactor)
    {
        return calcScore(contactTextCount, userTextCount, minFactor, maxFactor);
    }
    public float getQuestionCountBalance(float minFactor, float maxFactor)
    {
        return calcScore(contactQuestionCount, userQuestionCount, minFactor, maxFactor);
    }
    public float getEmojiCountBalance(float minFactor, float maxFactor)
    {
        return calcScore(contactEmojiCount, userEmojiCount, minFactor, maxFactor);
    }

    public float getInitiation(float minFactor, float maxFactor)
    {
        return calcScore(contactInitiationCount, userInitiationCount, minFactor, maxFactor);
    }

    public float getResponseScore(float minFactor, float maxFactor)
    {
        return calcScore(contactResponseScore, userResponseScore, minFactor, maxFactor);
    }

    /**
     * Scales both values to (v - min)/(max - min) and returns 2c/(c + u), which is 1 when they are
     * equal. Example: min 0, max 10, contact 6, user 2 give c = 0.6 and u = 0.2, so the result is
     * 1.2/0.8 = 1.5. With values inside the bounds the result lies between 0 and 2.
     */
    private float calcScore(float contactVal, float userVal, float minFactor, float maxFactor)
    {
        float factor = maxFactor - minFactor;
        float contactFactorVal = (contactVal - minFactor)/factor;
        float userFactorVal = (userVal - minFactor)/factor;
        return ignoreNaN(2*contactFactorVal/(contactFactorVal+userFactorVal));
    }

    /**
     * 0/0 gives NaN, either when max equals min or when both scaled values are 0; it is reported
     * as 1, the even balance.
     */
    private float ignoreNaN(float val)
    {
        if(Float.isNaN(val))
            return 1f;
        return val;
    }
    public float getInitiationMe() {
        return userInitiationCount;
    }

    public float getInitiationThem() {
        return contactInitiationCount;
    }

    public float getTextCountMe() {
        return userTextCount;
    }

    public float getTextCountThem() {
        return contactTextCount;
    }

    public float getEmojiCountMe()
    {
        return userEmojiCount;
    }
    public float getEmojiCountThem()
    {
        return contactEmojiCount;
    }
    public float getTextLengthMe() {
        return userTextLength;
    }

    public float getTextLengthThem() {
        return contactTextLength;
    }

    public float getResponseScoreMe() {
        return userResponseScore;
    }

    public float getResponseScoreThem() {
        return contactResponseScore;
    }

    public float getQuestionCountMe() {
        return userQuestionCount;
    }

    public float getQuestionCountThem() {
        return contactQuestionCount;
    }
}
