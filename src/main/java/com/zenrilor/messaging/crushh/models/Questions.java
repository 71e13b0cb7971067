/*
 * Represents one poll question from JSON, with its text, type, optional picture URL, display flags
 * and list of Choices. Each question has its own order, and the parent_question_order and
 * parent_choice_order keys fill two more order values. compareTo sorts by questionOrder rather
 * than questionId, so a sorted list follows the order values from the JSON. A question with id 50
 * and order 1 therefore comes before one with id 10 and order 2.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Questions implements Serializable, Comparable<Questions> {
    @SerializedName("question_id")
    private long questionId;
    @SerializedName("question_text")
    private String questionText;
    @SerializedName("question_type")
    private String questionType;
    /**
     * This is the sort key; two questions with the same order compare as equal.
     */
    @SerializedName("question_order")
    private long questionOrder;
    @SerializedName("question_picture_url")
    private String questionPictureUrl;
    @SerializedName("show_choices_only")
    private boolean showChoicesOnly;
    @SerializedName("question_has_picture")
    private boolean questionHasPicture;
    /**
     * Both parent fields default to 0 when their keys are missing, because Gson leaves absent
     * primitive fields at their Java defaults.
     */
    @SerializedName("parent_question_order")
    private long parentQuestionOrder;
    @SerializedName("parent_choice_order")
    private long parentChoiceOrder;

    /**
     * Null when the JSON has no choices key.
     */
    @SerializedName("choices")
    private ArrayList<Choices> choices;

    public long getParentQuestionOrder() {
        return parentQuestionOrder;
    }

    public long getParentChoiceOrder() {
        return parentChoiceOrder;
    }

    public boolean isQuestionHasPicture() {
        return questionHasPicture;
    }

    public boolean isShowChoicesOnly() {
        return showChoicesOnly;
    }

    public String getQuestionPictureUrl() {
        return questionPictureUrl;
    }

    public long getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getQuestionType() {
        return questionType;
    }


    public ArrayList<Choices> getChoices() {
        return choices;
    }

    /**
     * Compares questionOrder values explicitly, so longs never overflow the way a subtraction
     * could.
     */
    @Override
    public int compareTo(Questions o) {
        if(this.getQuestionOrder() < o.getQuestionOrder())
            return -1;
        else if(this.getQuestionOrder() > o.getQuestionOrder())
            return 1;
        else
            return 0;
    }

    public long getQuestionOrder() {
        return questionOrder;
    }
}
