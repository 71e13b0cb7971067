package com.zenrilor.surveyui.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to creating a poll or setting its winners: "result" is "SUCCESS" when accepted, otherwise
 * "error" says why.
 */
public class CreatePollResponse {

    @SerializedName("result")
    private String result;

    @SerializedName("error")
    private String error;

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
