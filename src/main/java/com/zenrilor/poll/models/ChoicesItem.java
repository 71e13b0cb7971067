/*
 * Holds one answer choice of a poll question: fields Gson fills through SerializedName keys,
 * counts and percentages, respondents, answer texts, picture details and winner flags. Each has a
 * plain getter or setter with no checks. Choices order by choiceOrder alone through compareTo,
 * which the results adapter uses to sort a question's choices before numbering them.
 */
package com.zenrilor.poll.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ChoicesItem implements Serializable, Comparable<ChoicesItem> {

    @SerializedName("choice_id")
    private int choiceId;
    @SerializedName("choice_text")
    public String choiceText;
    @SerializedName("choice_order")
    private int choiceOrder;
    @SerializedName("sum")
    public int sum;
    /**
     * choiceCount and choicePercent carry no SerializedName, so Gson reads them only from JSON
     * keys equal to these field names. Otherwise they hold whatever a setter stores, 0 by default.
     */
    public int choiceCount;
    public float choicePercent;
    @SerializedName("respondents")
    public ArrayList<RespondentsItem> respondents;
    @SerializedName("answer_text")
    private ArrayList<AnswerTextItem> answerTextList;

    /**
     * Starts false; no SerializedName maps it, so Gson only fills it from a key named isSelected.
     */
    private boolean isSelected = false;

    @SerializedName("choice_has_picture")
    private boolean hasChoicePicture;

    @SerializedName("choice_picture_url")
    private String choicePictureUrl;

    @SerializedName("winner")
    private boolean isWinner;
    /**
     * Filled from is_correct_quiz_answer, separate from isWinner, which comes from the winner key.
     */
    @SerializedName("is_correct_quiz_answer")
    private boolean quizWinner;

    public boolean isQuizWinner() {
        return quizWinner;
    }

    public void setQuizWinner(boolean quizWinner) {
        this.quizWinner = quizWinner;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public void setWinner(boolean winner) {
        this.isWinner = winner;
    }

    public void setRespondents(ArrayList<RespondentsItem> respondents) {
        this.respondents = respondents;
    }

    public void setChoiceOrder(int choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public void setChoiceId(int choiceId) {
        this.choiceId = choiceId;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public ArrayList<AnswerTextItem> getAnswerTextList() {
        return answerTextList;
    }

    public void setAnswerTextList(ArrayList<AnswerTextItem> answerTextList) {
        this.answerTextList = answerTextList;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public ArrayList<RespondentsItem> getRespondents() {
        return respondents;
    }

    public String getChoiceText() {
        return choiceText;
    }

    public void setChoiceText(String choiceText) {
        this.choiceText = choiceText;
    }

    public int getChoiceOrder() {
        return choiceOrder;
    }

    public int getChoiceId() {
        return choiceId;
    }

    public int getChoiceCount() {
        return choiceCount;
    }

    public void setChoiceCount(int choiceCount) {
        this.choiceCount = choiceCount;
    }

    public float getChoicePercent() {
        return choicePercent;
    }

    public int getSum() {
        return sum;
    }

    public void setChoicePercent(float choicePercent) {
        this.choicePercent = choicePercent;
    }

    public boolean isHasChoicePicture() {
        return hasChoicePicture;
    }

    public void setHasChoicePicture(boolean hasChoicePicture) {
        this.hasChoicePicture = hasChoicePicture;
    }

    public String getChoicePictureUrl() {
        return choicePictureUrl;
    }

    public void setChoicePictureUrl(String choicePictureUrl) {
        this.choicePictureUrl = choicePictureUrl;
    }

    /**
     * Looks only at choiceOrder: order 1 against 3 gives -1, 3 against 1 gives 1, and equal orders
     * give 0 even when ids or text differ. A stable sort therefore keeps such choices in their
     * existing order. Comparing instead of subtracting keeps far-apart orders from overflowing.
     */
    @Override
    public int compareTo(@NonNull ChoicesItem o) {
        int comparision = 0;
        if (getChoiceOrder() < o.getChoiceOrder()) {
            comparision = -1;
        } else if (this.getChoiceOrder() > o.getChoiceOrder()) {
            comparision = 1;
        }
        return comparision;
    }


}
