package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One amount an operator offers for airtime: how many credits it costs and the dollar value it
 * gives.
 */
public class RedeemableCredits implements Serializable {

    @SerializedName("credits")
    private int redeemableCredits;

    @SerializedName("dollars")
    private double redeemableDollars;

    public int getRedeemableCredits() {
        return redeemableCredits;
    }

    public double getRedeemableDollars() {
        return redeemableDollars;
    }
}
