/*
 * Carries a credits change as a number together with the resulting value as a string; the
 * no-argument constructor leaves these at 0.0 and null.
 */
package com.zenrilor.messaging.crushh.events;

public class CreditsDebitEvent {

    private double mDiff;
    private String mCurrentValue;

    public CreditsDebitEvent() {}

    public CreditsDebitEvent(double diff, String currentValue) {
        mDiff = diff;
        mCurrentValue = currentValue;
    }

    public double getmDiff() {
        return mDiff;
    }

    public String getmCurrentValue() {
        return mCurrentValue;
    }
}
