/*
 * Describes a redemption operator from JSON, with an id, a name, a recommended flag and the
 * credits that can be redeemed with it. compareTo puts non-recommended operators first and then
 * sorts by operator id, so recommended ones collect at the end of a sorted list.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RedeemOperator implements Serializable, Comparable<RedeemOperator> {

    @SerializedName("operator_id")
    private int operatorId;
    @SerializedName("name")
    private String operatorName;
    @SerializedName("credit_list")
    private ArrayList<RedeemableCredits> creditList;
    @SerializedName("recommended")
    private boolean isRecommended;

    public ArrayList<RedeemableCredits> getCreditList() {
        return creditList;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public int getOperatorId() {
        return operatorId;
    }

    /**
     * For example, A(recommended=false, id=5) sorts before B(recommended=true, id=1), because the
     * flag is checked before the id.
     */
    @Override
    public int compareTo(RedeemOperator o) {
        if(!this.isRecommended && o.isRecommended)
            return -1;
        else if(this.isRecommended && !o.isRecommended)
            return 1;

        if(this.getOperatorId() < o.getOperatorId())
            return -1;
        else if(this.getOperatorId() > o.getOperatorId())
            return 1;
        else
            return 0;
    }
}
