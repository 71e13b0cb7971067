package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

/**
 * One detail the user recorded about themselves, from the user details reply: its label (such as
 * "mood" or "mood_journal"), the notes, the time in milliseconds and, for moods, the mood value.
 * A mood's journal text is copied into its notes when the list is built.
 */
public class UserDetail {

    @SerializedName("label")
    private String label;

    @SerializedName("notes")
    private String notes;

    @SerializedName("ts")
    private long ts;

    @SerializedName("value")
    private int moodValue;

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getTs() {
        return ts;
    }

    public int getMoodValue() {
        return moodValue;
    }

    /**
     * True when there is journal text to list, that is non-empty notes.
     */
    public boolean hasJournal() {
        return notes != null && !notes.isEmpty();
    }
}
