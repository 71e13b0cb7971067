/*
 * Holds one survey question with its choices and converts it to and from org.json objects by hand,
 * alongside the Gson names on its fields. toJSON writes the question keys and, only for the
 * multiple_choice type, a choices array built from each ChoiceAnswerModel. from reads the same
 * keys back, overwriting only the fields whose keys are present, and then returns toJSON of the
 * result. questionOrder defaults to 1 and both parent orders to -1.
 */
package com.zenrilor.surveyui.models;

import com.google.gson.annotations.SerializedName;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionModel implements Serializable {

    /**
     * Values for questionType. toJSON compares questionType with MUTIPLE_CHOICE to decide whether
     * it writes choices.
     */
    public static String MUTIPLE_CHOICE = "multiple_choice";
    public static String FREE_FORM = "text";

    @SerializedName("question_order")
    private long questionOrder = 1;

    @SerializedName("parent_question_order")
    private long parentQuestionOrder = -1;

    @SerializedName("parent_choice_order")
    private long parentChoiceOrder = -1;

    /**
     * Null unless set. org.json drops a key that is put with a null value, so toJSON then leaves
     * out text_correct_answer.
     */
    @SerializedName("text_correct_answer")
    public String textCorrectAnswer;

    public void setTextCorrectAnswer(String textCorrectAnswer) {
        this.textCorrectAnswer = textCorrectAnswer;
    }

    public long getQuestionOrder() {
        return questionOrder;
    }

    public void setQuestionOrder(long questionOrder) {
        this.questionOrder = questionOrder;
    }

    public long getParentQuestionOrder() {
        return parentQuestionOrder;
    }

    public void setParentQuestionOrder(long parentQuestionOrder) {
        this.parentQuestionOrder = parentQuestionOrder;
    }

    public void setParentChoiceOrder(long parentChoiceOrder) {
        this.parentChoiceOrder = parentChoiceOrder;
    }

    @SerializedName("part")
    private Parts part;

    /**
     * from always replaces this with a fresh list. setMultichoiceAnswers stores the caller's list
     * itself, so later changes to that list show up here.
     */
    @SerializedName("choices")
    public ArrayList<ChoiceAnswerModel> multiChoiceAnswers = new ArrayList<ChoiceAnswerModel>();

    @SerializedName("question_text")
    public String questionText;

    /**
     * The constructor sets this to multiple_choice, and only that exact string makes toJSON write
     * choices.
     */
    @SerializedName("question_type")
    private String questionType;

    @SerializedName("question_has_picture")
    private boolean hasPictureInQuestion = false;

    @SerializedName("question_picture_url")
    private String pictureInQuestionUrl = "";


    /**
     * Every new question starts as multiple choice, so toJSON writes a choices array until the
     * type is changed, for example to FREE_FORM.
     */
    public QuestionModel() {
        questionType = QuestionModel.MUTIPLE_CHOICE;
    }

    public void setPart(Parts part) {
        this.part = part;
    }

    public Parts getPart() {
        return part;
    }

    public boolean isHasPictureInQuestion() {
        return hasPictureInQuestion;
    }

    public void setHasPictureInQuestion(boolean hasPictureInQuestion) {
        this.hasPictureInQuestion = hasPictureInQuestion;
    }

    public String getPictureInQuestionUrl() {
        return pictureInQuestionUrl;
    }

    public void setPictureInQuestionUrl(String pictureInQuestionUrl) {
        this.pictureInQuestionUrl = pictureInQuestionUrl;
    }

    public String getQuestionType() {
        return questionType;
    }

    /**
     * Returns the live list, so a caller adding to it changes this question.
     */
    public ArrayList<ChoiceAnswerModel> getMultichoiceAnswers() {
        return multiChoiceAnswers;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setMultichoiceAnswers(ArrayList<ChoiceAnswerModel> value) {
        multiChoiceAnswers = value;
    }

    public void setQuestionText(String value) {
        questionText = value;
    }

    public void setQuestionType(String value) {
        questionType = value;
    }

    /**
     * Builds a fresh object on each call. If a put throws JSONException, the error is logged and
     * the keys written so far are returned.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("question_text", questionText);
            jsonObject.put("question_type", questionType);
            jsonObject.put("question_has_picture", hasPictureInQuestion);
            jsonObject.put("question_picture_url", pictureInQuestionUrl);
            // Stored under question_part, which is not the part key used by the Gson annotation.
            jsonObject.put("question_part", part);

            jsonObject.put("question_order", questionOrder);
            jsonObject.put("parent_question_order", parentQuestionOrder);
            jsonObject.put("parent_choice_order", parentChoiceOrder);

            jsonObject.put("text_correct_answer", textCorrectAnswer);

            // Free-form questions get no choices key at all.
            if (questionType.equals(QuestionModel.MUTIPLE_CHOICE)) {

                JSONArray jsonArray = new JSONArray();
                // Writes one object per ChoiceAnswerModel in list order, using the keys of its
                // Gson annotations. choice_part is not written.
                for (ChoiceAnswerModel m : multiChoiceAnswers) {
                    JSONObject obj = new JSONObject();
                    obj.put("choice_text", m.getAnswerChoiceText());
                    obj.put("end_poll", m.isAnswerChoiceEndsPoll());

                    obj.put("choice_has_picture", m.isHasPictureInChoice());
                    obj.put("choice_picture_url", m.getPictureInChoiceUrl());

                    obj.put("choice_order", m.getChoiceOrder());
                    obj.put("is_correct_quiz_answer", m.isCorrectQuizAnswer());

                    obj.put("action_type", m.getActionType());
                    obj.put("action_data", m.getActionData());

                    jsonArray.put(obj);
                }
                jsonObject.put("choices", jsonArray);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Fills this question from object and returns toJSON of the result. Absent keys leave the
     * current field values unchanged, so reading into a new instance keeps the constructor
     * defaults. A value of the wrong kind throws JSONException, which is logged and stops the
     * reading at that key, while fields set earlier stay set.
     */
    public JSONObject from(JSONObject object) {
        try {
            if (object.has("question_text"))
                questionText = object.getString("question_text");

            if (object.has("question_type"))
                questionType = object.getString("question_type");

            if (object.has("question_has_picture"))
                hasPictureInQuestion = object.getBoolean("question_has_picture");

            if (object.has("question_picture_url"))
                pictureInQuestionUrl = object.getString("question_picture_url");

            if (object.has("question_part"))
                part = (Parts) object.get("question_part");

            // The order keys are read with getInt and widened to long.
            if (object.has("question_order"))
                questionOrder = object.getInt("question_order");

            if (object.has("parent_question_order"))
                parentQuestionOrder = object.getInt("parent_question_order");

            if (object.has("parent_choice_order"))
                parentChoiceOrder = object.getInt("parent_choice_order");

            if (object.has("text_correct_answer"))
                textCorrectAnswer = object.getString("text_correct_answer");

            // The choices are always reset, so an object without choices leaves an empty list
            // rather than the previous one.
            multiChoiceAnswers = new ArrayList<>();
            if (object.has("choices")) {

                JSONArray array = object.getJSONArray("choices");
                for (int i = 0; i < array.length(); i++) {

                    ChoiceAnswerModel m = new ChoiceAnswerModel();

                    // choice_text is required: a choice without it throws, which ends the loop
                    // with only the earlier choices kept. The other keys use opt readers, so a
                    // missing key gives false, an empty string or 0.
                    m.setAnswerChoiceText(array.getJSONObject(i).getString("choice_text"));
                    m.setAnswerChoiceEndsPoll(array.getJSONObject(i).optBoolean("end_poll"));

                    m.setHasPictureInChoice(array.getJSONObject(i).optBoolean("choice_has_picture"));
                    m.setPictureInChoiceUrl(array.getJSONObject(i).optString("choice_picture_url"));

                    m.setChoiceOrder(array.getJSONObject(i).optInt("choice_order"));
                    m.setCorrectQuizAnswer(array.getJSONObject(i).optBoolean("is_correct_quiz_answer"));

                    // opt returns null for a missing key, so such a choice gets a null action type
                    // instead of composerAction.
                    m.setActionType((MultiChoiceAdapter.ActionType) array.getJSONObject(i).opt("action_type"));
                    m.setActionData(array.getJSONObject(i).optString("action_data"));

                    multiChoiceAnswers.add(m);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the normalized result. For example, a new question read from {question_text: Q,
        // choices: [{choice_text: A}]} yields question_type multiple_choice, question_order 1,
        // both parent orders -1, and a choice A with choice_order 0 and an empty action_data.
        return toJSON();
    }
}
