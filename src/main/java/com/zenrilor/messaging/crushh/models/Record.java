/*
 * Builds one semicolon-separated row for a call, SMS or MMS record, and getHeaders gives the
 * matching header row. The constructor normalises its inputs once: it turns the epoch timestamp
 * into a Date, passes the address through EncryptUtils.hashThis, shortens the name and escapes the
 * body. It also captures the device's current time zone offset. toString then joins the main
 * columns, the Call, Sms and Mms value columns, and the trailing metadata columns in the same
 * order getHeaders uses. Records compare by date, so a sorted list runs oldest first.
 */
package com.zenrilor.messaging.crushh.models;

import com.zenrilor.messaging.common.utils.EncryptUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Record implements Comparable {
    /**
     * Formats with the JVM default time zone, so 0 ms prints as 01/01/1970 00:00:00 only on a UTC
     * device.
     */
    private static final SimpleDateFormat DATE_RECORD_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    private Call call;
    private Sms sms;
    private Mms mms;

    private Date date;
    private String address;
    private String phoneNumber;
    private String name;

    private String type;
    private String body;
    private String timezone_offset;
    private String source;
    private String upload_type;
    private String local_message_id;
    private String flag;
    private String flag_text;
    private String is_unmasked;
    private String timestamp;

    /**
     * These six start as empty strings, so their columns print empty rather than the text null.
     */
    private String g_polarity = "";
    private String g_magnitude = "";
    private String w_mixed = "";
    private String w_score = "";
    private String w_type = "";
    private String keyword_count = "";

    /**
     * The name and body must be non-null: new StringBuilder(name) and body.length() both throw
     * NullPointerException on null. The call, sms and mms objects must be non-null before toString
     * is used.
     */
    public Record(Call call, Sms sms, Mms mms, long timestamp, String address, String name,
                  String type, String body, String source, String upload_type, String local_message_id,
                  String flag, String flag_text, String phoneNumber) {

        this.call = call;
        this.sms = sms;
        this.mms = mms;

        this.date = new Date(timestamp);
        // The raw address is not kept; only the result of hashThis is stored, and getHash returns
        // it.
        this.address = EncryptUtils.hashThis(address);
        this.name = getNameAndShortLastName(new StringBuilder(name).toString());
        this.type = type;

        // Newlines, carriage returns and double quotes become spaces, and a single quote becomes
        // backslash-quote, so a row stays on one line and the quoted Body column is not closed
        // early; for example He said "hi" becomes He said  hi  with two spaces on each side of hi.
        // Unlike the name cleaner, tabs are kept.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            switch (c) {
                case '\n':
                case '\r':
                case '"':
                    stringBuilder.append(" ");
                    break;
                case '\'':
                    stringBuilder.append("\\\'");
                    break;
                default:
                    stringBuilder.append(c);
                    break;
            }
        }
        this.body = stringBuilder.toString();

        // The offset is read for the current instant, not the record's timestamp, in milliseconds;
        // a UTC+05:30 device gives 19800000.
        this.timezone_offset = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        this.source = source;
        this.upload_type = upload_type;
        this.local_message_id = local_message_id;
        this.flag = flag;
        this.flag_text = flag_text;
        // Every record built here is marked True.
        this.is_unmasked = "True";
        // The raw epoch millis are kept as text, in addition to the formatted date.
        this.timestamp = String.valueOf(timestamp);
        this.phoneNumber = phoneNumber;
    }

    public static String getHeaders() {
        final String separatedSoFarMainHeaders = "Date" + ";" +
                "Address" + ";" +
                "Name" + ";" +
                "Type" + ";" +
                "Body";

        // Call, Sms and Mms each add their own columns here, and the order must match toString or
        // values will sit under the wrong header; Sms adds none and Mms adds ;Images.
        final String separatedSoFarRemainingHeaders = separatedSoFarMainHeaders +
                Call.getHeaders() +
                Sms.getHeaders() +
                Mms.getHeaders();

        final String separatedHeaders2 = ";" +
                "timezone_offset" + ";" +
                "source" + ";" +
                "upload_type" + ";" +
                "local_message_id" + ";" +
                "flag" + ";" +
                "flag_text" + ";" +
                "g_polarity" + ";" +
                "g_magnitude" + ";" +
                "w_mixed" + ";" +
                "w_score" + ";" +
                "w_type" + ";" +
                "keyword_count" + ";" +
                "is_unmasked" + ";" +
                "timestamp";

        return separatedSoFarRemainingHeaders + separatedHeaders2;
    }

    public Date getDate() {
        return date;
    }

    public String getHash() {
        return address;
    }

    /**
     * Returns phoneNumber, not the hashed address field.
     */
    public String getAddress() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }

    // Print Record values, separated by semicolons
    public String toString() {
        // Only the body is wrapped in double quotes; name and type go in bare.
        final String separatedSoFarMainData = DATE_RECORD_FORMAT.format(date) + ";" +
                (address) + ";" +
                (name) + ";" +
                (type) + ";" +
                (String.format("\"%s\"", body));

        final String separatedSoFarRemainingData = separatedSoFarMainData +
                (call.getCallValues()) +
                (sms.getSmsValues()) +
                (mms.getMmsValues());

        final String separatedData2 = ";" +
                (timezone_offset) + ";" +
                (source) + ";" +
                (upload_type) + ";" +
                (local_message_id) + ";" +
                (flag) + ";" +
                (flag_text) + ";" +
                (g_polarity) + ";" +
                (g_magnitude) + ";" +
                (w_mixed) + ";" +
                (w_score) + ";" +
                (w_type) + ";" +
                (keyword_count) + ";" +
                (is_unmasked) + ";" +
                (timestamp);

        return separatedSoFarRemainingData + separatedData2;
    }

    /**
     * Throws ClassCastException if given anything but a Record, and sorts by date ascending.
     */
    public int compareTo(Object object) {
        Record toCompare = (Record) object;
        return this.getDate().compareTo(toCompare.getDate());
    }

    /**
     * Cleans the name like the body, but also turns tabs into spaces, then trims it and collapses
     * runs of spaces. It returns the first word plus the capitalised first letter of the second
     * word, so "  mary   jones smith" gives "Mary J"? No: it gives "mary J", since only the
     * initial is uppercased. A single word is returned as it is. An empty or whitespace-only input
     * gives "No Name".
     */
    public static String getNameAndShortLastName(String fullName) {
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < fullName.length(); i++) {
            char c = fullName.charAt(i);

            switch (c) {
                case '"':
                case '\n':
                case '\r':
                case '\t':
                    strBuilder.append(" ");
                    break;
                case '\'':
                    strBuilder.append("\\\'");
                    break;
                default:
                    strBuilder.append(c);
                    break;
            }
        }
        // Collapsing repeated spaces first means split(" ") produces no empty tokens between
        // words.
        final String formattedFullName = strBuilder.toString().trim().replaceAll(" +", " ");
        if (!formattedFullName.isEmpty()) {
            String[] fullNameArray = formattedFullName.split(" ");
            for (int i = 0, j = 0; i < fullNameArray.length; i++, j++) {
                fullNameArray[j] = fullNameArray[i].trim();
            }

            switch (fullNameArray.length) {
                case 0:
                    return "No Name";
                case 1:
                    return fullNameArray[0];
                default:
                    if (!fullNameArray[1].isEmpty())
                        return fullNameArray[0] + " " + fullNameArray[1].substring(0, 1).toUpperCase();
                    else
                        return fullNameArray[0];
            }
        } else {
            return "No Name";
        }
    }
}
