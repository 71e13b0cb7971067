/*
 * Defines the string keys under which survey-creation state is stored in and read from a shared
 * JSON object, the PollType values, a navigation key, and the default values for the targeting
 * filters. CreateQuestionsFragment uses QUESTION, QUESTION_COUNT and POLL_TYPE as keys into the
 * application's survey data, so changing one of these strings changes what is written there and
 * what is looked up.
 */
package com.zenrilor.surveyui.common;

public class Constants {
    public static String SMS_POLL = "is_sms_poll";

    // poll creation/process
    public static String POLL_PROCESS_TYPE = "POLL_PROCESS_TYPE";

    public static String QUESTION_COUNT = "QUESTION_COUNT";
    public static String QUESTION = "QUESTION";
    public static String BID_TYPE = "BID_TYPE";
    public static String DURATION_NUMBER = "DURATION_NUMBER";
    public static String DURATION_TYPE = "DURATION_TYPE";
    public static String PARTICIPANT_COUNT = "PARTICIPANT_COUNT";

    // for Polls
    public static String POLL_TYPE = "poll_type";

    /**
     * CreateQuestionsFragment casts the value stored under POLL_TYPE straight to this enum, so
     * that value must be a PollType instance and not its name. AD_CAMPAIGN selects the stream-card
     * editor, and QUIZ adds a check that every question has a correct answer.
     */
    public enum PollType {
        POLL,
        AD_CAMPAIGN,
        QUIZ,
        CHAT_BOT
    };

    // for Polls/StreamCard
    public static String POLL_LOCATION_COUNTRY = "country";
    public static String POLL_LOCATION_STATE = "state";
    public static String POLL_LOCATION_CITY = "city";
    public static String POLL_LOCATION_LATITUDE = "latitude";
    public static String POLL_LOCATION_LONGITUDE = "longitude";
    public static String POLL_LOCATION_RADIUS = "search_radius";
    public static String LANGUAGE = "LANGUAGE";
    public static String DEMOGRAPHICS_LIST = "DEMOGRAPHICS_LIST";
    public static String INTEREST_LIST = "INTEREST_LIST";
    public static String GENDER = "GENDER";
    public static String MIN_AGE = "MIN_AGE";
    public static String MAX_AGE = "MAX_AGE";
    public static String ETHNICITY_TEXT = "ETHNICITY_TEXT";
    public static String MIN_INCOME = "MIN_INCOME";
    public static String MAX_INCOME = "MAX_INCOME";
    public static String EDUCATION = "EDUCATION";
    public static String OCCUPATION = "OCCUPATION";
    public static String POLITICAL = "POLITICAL";
    public static String SEXUAL = "SEXUAL";
    public static String GEOLOCATION = "GEOLOCATION";
    public static String GEOLOCATION_TEXT = "GEOLOCATION_TEXT";

    public static class Navigation {
        static public String MOVE_TO = "moveTo";
    }

    /**
     * Starting values for the targeting filters. Its members share names with the keys above but
     * hold values, not key strings. For example, the age range starts at 13 to 80, and the income
     * range starts at 0 to 7.
     */
    public static class Default {
        public static String ETHNICITY_TEXT = "All";
        public static int MIN_AGE = 13;
        public static int MAX_AGE = 80;
        public static int MIN_INCOME = 0;
        public static int MAX_INCOME = 7;
        public static int LANGUAGE = 0;

        public static int GENDER = 0;

        public static int SEXUAL = 0;

        public static int POLITICAL = 0;
        public static int OCCUPATION = 0;
        public static int EDUCATION = 0;

        public static String GEOLOCATION_TEXT = "";

        public static int GEOLOCATION = 0;
        public static int PARENTAL = 0;
        public static int MARITAL = 0;
    }
}
