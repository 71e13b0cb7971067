package com.zenrilor.messaging.utils.formatter;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.data.Contact;

public class NumberToContactFormatter implements Formatter {

    @Override
    public String format(String text) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Parsing against the device country lets numbers written without an international prefix
        // match too.
        for (PhoneNumberMatch match: phoneUtil.findNumbers(text, MessagingApp.getApplication().getDeviceCountryCode())) {
            Contact c = Contact.get(match.rawString(), true, true);
            if (c != null && c.isNamed()) {
                String replacement = phoneUtil.format(match.number(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL) + " (" + c.getName() + ")";
                // replace() rewrites every occurrence of this raw text, so all repeats of one
                // number change at once.
                text = text.replace(match.rawString(), replacement);
            }
        }
        return text;
    }
}
