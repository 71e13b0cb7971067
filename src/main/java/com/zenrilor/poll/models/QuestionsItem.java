package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One question of a poll result: its text and picture, the choices with their respondents (choice
 * questions) or the typed answers (free-form questions). The filter and the winners flag are
 * device state that travels with the question.
 */
public class QuestionsItem implements Serializable {

    @SerializedName("question_id")
    private long questionId;

    @SerializedName("question_text")
    private String questionText;

    /**
     * "choice" for multiple choice; anything else is free form.
     */
    @SerializedName("question_type")
    private String questionType;

    @SerializedName("question_has_picture")
    private boolean hasQuestionPicture;

    @SerializedName("question_picture_url")
    private String questionPictureUrl;

    @SerializedName("question_number_respondents")
    private int questionNumberRespondents;

    @SerializedName("choices")
    private ArrayList<ChoicesItem> choices;

    @SerializedName("text_answers")
    private ArrayList<TextAnswersItem> textAnswers;

    /**
     * Never null unless set so: a question starts with an empty filter.
     */
    private FilterItem filterItem = new FilterItem();

    private boolean winnersSelected = false;

    public long getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getQuestionType() {
        return questionType;
    }

    public boolean isHasQuestionPicture() {
        return hasQuestionPicture;
    }

    public String getQuestionPictureUrl() {
        return questionPictureUrl;
    }

    public int getQuestionNumberRespondents() {
        return questionNumberRespondents;
    }

    public ArrayList<ChoicesItem> getChoices() {
        return choices;
    }

    public void setChoices(ArrayList<ChoicesItem> choices) {
        this.choices = choices;
    }

    public ArrayList<TextAnswersItem> getTextAnswers() {
        return textAnswers;
    }

    public FilterItem getFilterItem() {
        return filterItem;
    }

    public void setFilterItem(FilterItem filterItem) {
        this.filterItem = filterItem;
    }

    public boolean areWinnersSelected() {
        return winnersSelected;
    }

    public void setWinnersSelected(boolean winnersSelected) {
        this.winnersSelected = winnersSelected;
    }

    /**
     * A deep copy made by serializing and reading back, so the copy's choices, respondents, text
     * answers and filter are new objects: emptying or refilling the copy's lists leaves this
     * question's lists as they are.
     */
    public QuestionsItem cloneIt() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            QuestionsItem copy = (QuestionsItem) in.readObject();
            in.close();
            return copy;
        } catch (IOException | ClassNotFoundException e) {
            // Every field is serializable and the stream is in memory, so this cannot happen.
            throw new IllegalStateException("Could not copy question " + questionId, e);
        }
    }
}
