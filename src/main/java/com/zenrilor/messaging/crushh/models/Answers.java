/*
 * Holds one answer, mapped from JSON by Gson through the SerializedName keys, and is Serializable
 * so it can be passed whole. compareTo sorts answers by answerOrder, so sorting a list puts them
 * in answer order.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Answers implements Serializable, Comparable<Answers> {

    @SerializedName("question_id") private long questionId;
    @SerializedName("answer_order") private long answerOrder;
    @SerializedName("choice_id") private long choiceId;
    @SerializedName("answer_text") private String answerText;
    @SerializedName("status") private String status;

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    /**
     * Orders ascending by answerOrder; compares the longs directly instead of subtracting, so
     * large values cannot overflow. Equal orders return 0, so with duplicates their relative order
     * depends on the sort used.
     */
    @Override
    public int compareTo(Answers o) {
        if(getAnswerOrder() < o.getAnswerOrder()) {
            return -1;
        } else if(getAnswerOrder() > o.getAnswerOrder()) {
            return 1;
        } else {
            return 0;
        }
    }

    public long getAnswerOrder() {
        return answerOrder;
    }

    public void setAnswerOrder(long answerOrder) {
        this.answerOrder = answerOrder;
    }

    public void setAnswer_text(String answer_text) {
        this.answerText = answer_text;
    }

    public void setChoice_id(long id) {
        this.choiceId = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
