/*
 * Describes one question-and-choice step with public mutable fields, and its setters only assign
 * them. The order fields and childQuestion start at -1, and pathChoice starts as N/A until it is
 * set or toString runs.
 */
package com.zenrilor.surveyui.models;

public class PollPathQuestionChoicesModel {
    public String pathChoice = "N/A";
    public boolean isTaken = false;
    public boolean isTakenExplicitly = false;
    public int choiceOrder = -1;
    public int questionOrder = -1;
    public String questionText = "";
    public String choiceText = "";
    public int childQuestion = -1;
    public boolean endsPolls = false;

    @Override
    public String toString() {
        // Also stores its result in pathChoice, so calling it changes what buildString prints
        // afterwards. For questionText Age and choiceText Yes, pathChoice becomes Age > Yes, and
        // buildString then shows that instead of N/A.
        return pathChoice = questionText + " > " + choiceText;
    }

    /**
     * Lists every field for logging. pathChoice shows N/A until toString or setPathChoice has run.
     */
    public String buildString() {
        return "PollPathQuestionChoicesModel{" +
                "pathChoice='" + pathChoice + '\'' +
                ", isTaken=" + isTaken +
                ", isTakenExplicitly=" + isTakenExplicitly +
                ", choiceOrder=" + choiceOrder +
                ", questionOrder=" + questionOrder +
                ", questionText='" + questionText + '\'' +
                ", choiceText='" + choiceText + '\'' +
                ", childQuestion=" + childQuestion +
                ", endsPolls=" + endsPolls +

                '}';
    }

    public void setEndsPolls(boolean endsPolls) {
        this.endsPolls = endsPolls;
    }

    public void setTakenExplicitly(boolean takenExplicitly) {
        isTakenExplicitly = takenExplicitly;
    }

    public void setChildQuestion(int childQuestion) {
        this.childQuestion = childQuestion;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public void setChoiceText(String choiceText) {
        this.choiceText = choiceText;
    }

    public void setChoiceOrder(int choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public void setQuestionOrder(int questionOrder) {
        this.questionOrder = questionOrder;
    }

    public void setPathChoice(String pathChoice) {
        this.pathChoice = pathChoice;
    }

    public void setTaken(boolean taken) {
        isTaken = taken;
    }
}
