/*
 * Builds one semicolon-separated row of call fields whose columns line up with getHeaders.
 */
package com.zenrilor.messaging.crushh.models;

public class Call {
    public Call() {
    }

    private String duration = "";
    private String numbertype = "";
    private String is_read = "";
    private String _new = "";
    private String numberlabel = "";

    /**
     * Every field defaults to "", so a fresh Call gives ";;;;;" and never the text "null". Each
     * row starts with ';', and the fields keep the header's order.
     */
    public String getCallValues(){
        return ";"+duration + ";" + numbertype + ";" + is_read + ";" + _new + ";" + numberlabel;
    }

    @Override
    public String toString() {
        return getCallValues();
    }

    public static String getHeaders(){
        return ";Duration;numbertype;is_read;new;numberlabel";
    }
}
