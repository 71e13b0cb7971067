/*
 * Read-only question record filled by Gson from id, cost, description and question_text. It is
 * Serializable, and compareTo sorts questions by id.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AskMeiQuestions implements Serializable, Comparable<AskMeiQuestions> {

    @SerializedName("id") private long questionId;
    @SerializedName("cost") private double questionCost;
    @SerializedName("description") private String questionDescription;
    @SerializedName("question_text") private String questionText;

    /**
     * Ascending by questionId, with a direct comparison so no long subtraction can overflow; equal
     * ids return 0.
     */
    @Override
    public int compareTo(AskMeiQuestions o) {
        if(getQuestionId() < o.getQuestionId()) {
            return -1;
        } else if(getQuestionId() > o.getQuestionId()) {
            return 1;
        } else {
            return 0;
        }
    }

    public long getQuestionId() {
        return questionId;
    }

    public double getQuestionCost() {
        return questionCost;
    }

    public String getQuestionDescription() {
        return questionDescription;
    }

    public String getQuestionText() {
        return questionText;
    }
}
