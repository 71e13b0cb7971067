package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The poll chat list reply: the user's follow-on discussions, under "polls".
 */
public class PollDiscussionsItems implements Serializable {

    @SerializedName("polls")
    private ArrayList<PollDiscussionsItem> pollList;

    /**
     * Null when the reply has no "polls" key.
     */
    public ArrayList<PollDiscussionsItem> getPollList() {
        return pollList;
    }
}
