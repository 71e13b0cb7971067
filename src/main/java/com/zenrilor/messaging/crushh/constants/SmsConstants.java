/*
 * Content provider URIs for SMS, plus a public, mutable keyword list that a static initializer
 * fills once when the class loads.
 */
package com.zenrilor.messaging.crushh.constants;

import android.net.Uri;

import java.util.ArrayList;

public class SmsConstants {

    public static final Uri SMS_URI = Uri.parse("content://sms/");
    public static ArrayList<String> KEYWORD_LIST = new ArrayList<>();
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final Uri SMS_SENT = Uri.parse("content://sms/sent");

    /**
     * Adds a few words
     */
    static {
        // "DUMMY" takes index 0, so the five words fill indices 1 to 5. Each indexed add inserts
        // at the current end, which leaves a list of six entries.
        KEYWORD_LIST.add("DUMMY");
        KEYWORD_LIST.add(1, "haha");
        KEYWORD_LIST.add(2, "love");
        KEYWORD_LIST.add(3, "like");
        KEYWORD_LIST.add(4, "cuba");
        KEYWORD_LIST.add(5, "trump");
    }
}
