/*
 * Rewrites text so that each phone number that belongs to a named contact appears in national
 * format, followed by the contact's name in parentheses. Numbers with no contact, or whose contact
 * has no name, and all other text are copied unchanged.
 */
package com.zenrilor.messaging.utils.formatter;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.data.Contact;

public class NumberToContactFormatter implements Formatter {

    @Override
    public String format(String text) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        StringBuilder result = new StringBuilder();
        // Index in text just past the last replaced match; the gap from here up to the next
        // replaced match is copied verbatim.
        int last = 0;
        // The device country code serves as the default region, so numbers written without an
        // international prefix can still be found and parsed.
        for (PhoneNumberMatch match: phoneUtil.findNumbers(text, MessagingApp.getApplication().getDeviceCountryCode())) {
            Contact c = Contact.get(match.rawString(), true, true);
            if (c != null && c.isNamed()) {
                String replacement = phoneUtil.format(match.number(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL) + " (" + c.getName() + ")";
                // Each match is replaced at its own position, so every repeat of one
                // number changes exactly once.
                result.append(text, last, match.start()).append(replacement);
                last = match.end();
            }
        }
        // Copies the tail after the last replacement; with no replacements this copies the whole
        // input.
        result.append(text, last, text.length());
        return result.toString();
    }
}
