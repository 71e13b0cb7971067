package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One free text typed under a choice (the "None of the above" row), and whether the creator
 * picked it as a winner.
 */
public class AnswerTextItem implements Serializable {

    @SerializedName("answer_text")
    private String answerText;

    @SerializedName("winner")
    private boolean isWinner;

    public String getAnswerText() {
        return answerText;
    }

    public boolean isWinner() {
        return isWinner;
    }
}
