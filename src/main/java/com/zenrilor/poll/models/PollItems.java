package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The poll list reply: the polls the user created, answered or moderates, under "polls".
 */
public class PollItems implements Serializable {

    @SerializedName("polls")
    private ArrayList<PollItem> pollList;

    /**
     * Null when the reply has no "polls" key.
     */
    public ArrayList<PollItem> getPollList() {
        return pollList;
    }
}
