/*
 * Holds one answer choice of a survey question; it is serializable and mapped by Gson to
 * snake_case JSON keys. QuestionModel.toJSON copies most of these fields into its choices array
 * under the same keys, and QuestionModel.from rebuilds instances from that array. toJSON does not
 * write part.
 */
package com.zenrilor.surveyui.models;

import com.google.gson.annotations.SerializedName;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;

import java.io.Serializable;

public class ChoiceAnswerModel implements Serializable {

    /**
     * Defaults to 1 here, but QuestionModel.from sets 0 when a choice has no choice_order.
     */
    @SerializedName("choice_order")
    private long choiceOrder = 1;

    @SerializedName("is_correct_quiz_answer")
    private boolean correctQuizAnswer;

    /**
     * Defaults to composerAction. QuestionModel.from replaces it with null when action_type is
     * missing.
     */
    @SerializedName("action_type")
    private MultiChoiceAdapter.ActionType actionType = MultiChoiceAdapter.ActionType.composerAction;

    /**
     * Null until set. When a choice is read through QuestionModel.from, a missing value becomes an
     * empty string.
     */
    @SerializedName("action_data")
    private String actionData;

    @SerializedName("choice_part")
    private Parts part;

    /**
     * Public as well as reachable through its getter and setter. It starts empty rather than null.
     */
    @SerializedName("choice_text")
    public String answerChoiceText = "";

    @SerializedName("end_poll")
    private boolean answerChoiceEndsPoll = false;

    @SerializedName("choice_has_picture")
    private boolean hasPictureInChoice = false;

    /**
     * Starts empty, and QuestionModel.from also gives an empty string when the key is missing.
     */
    @SerializedName("choice_picture_url")
    private String pictureInChoiceUrl = "";

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public MultiChoiceAdapter.ActionType getActionType() {
        return actionType;
    }

    public void setActionType(MultiChoiceAdapter.ActionType actionType) {
        this.actionType = actionType;
    }

    public long getChoiceOrder() {
        return choiceOrder;
    }

    public void setChoiceOrder(long choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public boolean isCorrectQuizAnswer() {
        return correctQuizAnswer;
    }

    public void setCorrectQuizAnswer(boolean correctQuizAnswer) {
        this.correctQuizAnswer = correctQuizAnswer;
    }

    public void setPart(Parts part) {
        this.part = part;
    }

    public Parts getPart() {
        return part;
    }

    public boolean isHasPictureInChoice() {
        return hasPictureInChoice;
    }

    public void setHasPictureInChoice(boolean hasPictureInChoice) {
        this.hasPictureInChoice = hasPictureInChoice;
    }

    public String getPictureInChoiceUrl() {
        return pictureInChoiceUrl;
    }

    public void setPictureInChoiceUrl(String pictureInChoiceUrl) {
        this.pictureInChoiceUrl = pictureInChoiceUrl;
    }

    public String getAnswerChoiceText() {
        return answerChoiceText;
    }

    public void setAnswerChoiceText(String answerChoiceText) {
        this.answerChoiceText = answerChoiceText;
    }

    public boolean isAnswerChoiceEndsPoll() {
        return answerChoiceEndsPoll;
    }

    public void setAnswerChoiceEndsPoll(boolean answerChoiceEndsPoll) {
        this.answerChoiceEndsPoll = answerChoiceEndsPoll;
    }
}
