/*
 * Describes one action attached to a rich card, naming the poll, question and choice it belongs to
 * by id and order. It also holds text, a web URL, a thumbnail link, and phone numbers to message
 * or call. The class has no SerializedName annotations, so Gson would use the field names
 * themselves as JSON keys; renaming a field changes the JSON key. Actions sort by choiceOrder, so
 * a card's list of choices can be shown in choice order regardless of choice id.
 */
package com.zenrilor.messaging.crushh.models;

import java.io.Serializable;

public class RichCardsActions implements Serializable, Comparable<RichCardsActions> {

    /**
     * Ids and orders are longs that default to 0 until a setter assigns them.
     */
    private long questionId;
    private long pollId;
    private long questionOrder;
    private long choiceId;
    private long choiceOrder;
    /**
     * The string fields are null until set; several may be null at once.
     */
    private String textAction;
    private String urlToWebAction;
    private String thumbnailLink;
    private String numberToMessageAction;
    private String numberToCallAction;

    public long getQuestionId() {
        return questionId;
    }

    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public long getQuestionOrder() {
        return questionOrder;
    }

    public String getNumberToMessageAction() {
        return numberToMessageAction;
    }

    public void setNumberToMessageAction(String numberToMessageAction) {
        this.numberToMessageAction = numberToMessageAction;
    }

    public void setQuestionOrder(long questionOrder) {
        this.questionOrder = questionOrder;
    }

    public long getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(long choiceId) {
        this.choiceId = choiceId;
    }

    public long getChoiceOrder() {
        return choiceOrder;
    }

    public void setChoiceOrder(long choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public String getTextAction() {
        return textAction;
    }

    public void setTextAction(String textAction) {
        this.textAction = textAction;
    }

    public String getNumberToCallAction() {
        return numberToCallAction;
    }

    public void setNumberToCallAction(String numberToCallAction) {
        this.numberToCallAction = numberToCallAction;
    }

    public String getUrlToWebAction() {
        return urlToWebAction;
    }

    public void setUrlToWebAction(String urlToWebAction) {
        this.urlToWebAction = urlToWebAction;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    /**
     * Compares choiceOrder only, so two actions with equal order but different choice ids compare
     * as equal. Explicit comparisons avoid overflow from subtracting two longs.
     */
    @Override
    public int compareTo(RichCardsActions o) {
        if(this.getChoiceOrder() < o.getChoiceOrder())
            return -1;
        else if(this.getChoiceOrder() > o.getChoiceOrder())
            return 1;
        else
            return 0;

    }

    public void setEndPoll(boolean endPoll) {
    }
}
