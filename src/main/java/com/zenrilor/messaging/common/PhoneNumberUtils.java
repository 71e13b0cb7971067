package com.zenrilor.messaging.common;

/**
 * Number clean-up for the app's own database: an address as the phone store keeps it, without the
 * spaces, dashes, brackets and dots that formatting adds. Email addresses and alphanumeric sender
 * names keep their letters; an email keeps its dots.
 */
public class PhoneNumberUtils {

    public static String clearFormatting(String address) {
        if (address == null) {
            return "";
        }
        String trimmed = address.trim();
        if (trimmed.contains("@")) {
            return trimmed;
        }
        return trimmed.replaceAll("[\\s\\-().\\/]", "");
    }
}
