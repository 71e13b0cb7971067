package com.zenrilor.poll.models;

/**
 * One checkable row of a filter spinner: its display title and whether it starts checked.
 * Equality is identity, so a selection set holds the very rows of its own list.
 */
public class SpinnerItem {

    private final String title;
    private final boolean selected;

    public SpinnerItem(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
