/*
 * Holds one selectable choice mapped from JSON by Gson: its id, text, order, optional picture,
 * whether picking it ends the poll, and an action. It is Serializable for passing between screens,
 * and compareTo sorts choices by choice_order for display.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;

import java.io.Serializable;

public class Choices implements Serializable, Comparable<Choices> {

    @SerializedName("choice_id") private long choiceId;
    @SerializedName("choice_text") private String choiceText;
    @SerializedName("end_poll") private boolean endPoll;
    @SerializedName("choice_order") private long choiceOrder;
    @SerializedName("choice_has_picture") private boolean choiceHasPicture;
    @SerializedName("choice_picture_url") private String choicePictureUrl;
    /**
     * The initializer gives noneAction, so a choice that never had an action set still returns a
     * non-null type from getActionType.
     */
    @SerializedName("action_type") private MultiChoiceAdapter.ActionType actionType = MultiChoiceAdapter.ActionType.noneAction;
    /**
     * Free-form data paired with actionType; it stays null unless set or given in JSON.
     */
    @SerializedName("action_data") private String actionData;

    public Choices() {}

    public MultiChoiceAdapter.ActionType getActionType() {
        return actionType;
    }

    public void setActionType(MultiChoiceAdapter.ActionType actionType) {
        this.actionType = actionType;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public boolean isChoiceHasPicture() {
        return choiceHasPicture;
    }

    public String getChoicePictureUrl() {
        return choicePictureUrl;
    }

    public long getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(long choiceId) {
        this.choiceId = choiceId;
    }

    public String getChoiceText() {
        return choiceText;
    }

    public void setChoiceText(String choiceText) {
        this.choiceText = choiceText;
    }

    public boolean isEndPoll() {
        return endPoll;
    }

    public void setEndPoll(boolean endPoll) {
        this.endPoll = endPoll;
    }

    /**
     * Concatenating with "" means a null choiceText comes out as the text "null" rather than a
     * null reference, so adapters that call toString always get a string.
     */
    @Override
    public String toString() {
        return choiceText + "";
    }

    /**
     * Ascending by choiceOrder, comparing longs directly so there is no overflow; choices with
     * equal order compare as 0.
     */
    @Override
    public int compareTo(Choices o) {
        if(getChoiceOrder() < o.getChoiceOrder()) {
            return -1;
        } else if(getChoiceOrder() > o.getChoiceOrder()) {
            return 1;
        } else {
            return 0;
        }
    }

    public long getChoiceOrder() {
        return choiceOrder;
    }
}
