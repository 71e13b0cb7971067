/*
 * Holds an image count and renders it as one quoted column, so 3 becomes ;"3" under the ;Images
 * header.
 */
package com.zenrilor.messaging.crushh.models;

public class Mms {
    private int imagesAmount;

    public Mms() {

    }

    public Mms(int imagesAmount) {
        this.imagesAmount = imagesAmount;
    }

    public String getMmsValues() {
        return String.format(";\"%s\"", imagesAmount);
    }

    public String toString() {
        return getMmsValues();
    }

    public static String getHeaders() {
        return ";Images";
    }
}
