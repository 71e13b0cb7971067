package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One winner the creator picked: the question, the choice (-1 for a free text answer) and the
 * answer. Sent to the server as an element of {"winners": [...]} and stored per poll.
 */
public class WinnersItem implements Serializable {

    @SerializedName("question_id")
    private long questionId;

    @SerializedName("choice_id")
    private long choiceId;

    @SerializedName("answer_id")
    private long answerId;

    public long getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(long choiceId) {
        this.choiceId = choiceId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public void setAnswerId(long answerId) {
        this.answerId = answerId;
    }
}
