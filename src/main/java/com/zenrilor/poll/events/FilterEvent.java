package com.zenrilor.poll.events;

import com.zenrilor.poll.models.QuestionsItem;

/**
 * EventBus event posted when the filter of a question changed: it carries that question, whose
 * filterItem holds the new filter, so the page showing it can redraw.
 */
public class FilterEvent {

    private final QuestionsItem questionsItem;

    public FilterEvent(QuestionsItem questionsItem) {
        this.questionsItem = questionsItem;
    }

    public QuestionsItem getQuestionsItem() {
        return questionsItem;
    }
}
