/*
 * Enums for poll response statuses and answer kinds, and string keys that name question input
 * types.
 */
package com.zenrilor.messaging.crushh.constants;

public class CrushhConstants {

    public enum POLL_RESPONSE_STATUS_TYPE {
        ANSWERED,
        SKIPPED,
        CUSTOM,
        SHARED
    }

    public enum RESPONSE_TYPE {
        POSITIVE,
        NEGATIVE,
        NEUTRAL,
        SKIP,
        POSITIVE_CUSTOM,
        NEGATIVE_CUSTOM,
        LEFT_SLIDER,
        SLIDER,
        RIGHT_SLIDER,
        CHOICE,
        NEGATIVE_CHOICE,
        POSITIVE_CHOICE
    }

    /**
     * These keys are public static and not final, so any code can reassign them.
     */
    static public String MULTIPLE_CHOICE = "multiple_choice";
    static public String FREE_TEXT = "text";
    static public String DROP_DOWN_LIST = "drop_down_list";
}
