/*
 * Contributes no columns to Record rows: its header and its values are both empty strings.
 */
package com.zenrilor.messaging.crushh.models;

public class Sms {

    public Sms() {
    }

    public String toString() {
        return getSmsValues();
    }

    public static String getHeaders() {
        return "";
    }

    public String getSmsValues() {
        return "";
    }
}
