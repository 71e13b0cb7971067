package com.zenrilor.messaging.utils;

import android.text.TextUtils;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.data.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Phone number helpers on top of android.telephony.PhoneNumberUtils and libphonenumber: checking,
 * formatting, and turning delimited number lists into arrays, lists and sets.
 */
public class PhoneNumberUtils {

    /**
     * Characters people write between the digits of a number, e.g. "(555) 123-4567".
     */
    private static final String SEPARATORS = " -()./";

    /**
     * True when the address is a number an SMS can be sent to. Unlike the platform check, which
     * keeps only the dialable part, an address with letters in it (a sender name such as "BANK"
     * or "Google 22000") is rejected. Digits, '+', '*', '#' and the usual separators are allowed.
     */
    public static boolean isReallyWellFormedSmsAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        String trimmed = address.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (!android.telephony.PhoneNumberUtils.isReallyDialable(c) && SEPARATORS.indexOf(c) == -1) {
                return false;
            }
        }
        return android.telephony.PhoneNumberUtils.isWellFormedSmsAddress(trimmed);
    }

    /**
     * The number in international format for the country (ISO code such as "US" or "us"), e.g.
     * "(555) 123-4567" gives "+1 555-123-4567". A number that cannot be parsed is returned as
     * given.
     */
    public static String formatNumber(String number, String countryIso) {
        Phonenumber.PhoneNumber parsed = parse(number, countryIso);
        if (parsed == null) {
            return number;
        }
        return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * The number in E.164 form for the country, e.g. "(555) 123-4567" with "US" gives
     * "+15551234567". A number that cannot be parsed is returned as given.
     */
    public static String formatNumberToE164(String number, String countryIso) {
        Phonenumber.PhoneNumber parsed = parse(number, countryIso);
        if (parsed == null) {
            return number;
        }
        return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Splits a list of numbers at the delimiter, e.g. "+1555, +1666" with "," gives
     * ["+1555", "+1666"]. Each number is trimmed and empty entries are dropped; null gives an
     * empty array.
     */
    public static String[] getNumbersArrayDelimited(String numbers, String delimiter) {
        if (numbers == null) {
            return new String[0];
        }
        List<String> result = new ArrayList<>();
        for (String number : numbers.split(Pattern.quote(delimiter))) {
            String trimmed = number.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * The numbers as a new, modifiable list in the same order.
     */
    public static List<String> getNumbersArrayToList(String[] numbers) {
        return new ArrayList<>(Arrays.asList(numbers));
    }

    /**
     * The numbers as an array in the list's order.
     */
    public static String[] getNumbersListToArray(List<String> numbers) {
        return numbers.toArray(new String[0]);
    }

    /**
     * The distinct numbers, e.g. for looking up the thread of a group.
     */
    public static HashSet<String> getNumbersHashSet(String[] numbers) {
        return new HashSet<>(Arrays.asList(numbers));
    }

    /**
     * The contact's number in national form without separators for the device country, e.g.
     * "+1 (555) 123-4567" in the US gives (true, "5551234567"). A contact without a number, or a
     * number that is not a possible phone number, gives (false, null).
     */
    public static Pair<Boolean, String> parseNationalNumber(Contact contact) {
        String number = contact == null ? null : contact.getNumber();
        Phonenumber.PhoneNumber parsed = parse(number, deviceCountry());
        if (parsed == null || !PhoneNumberUtil.getInstance().isPossibleNumber(parsed)) {
            return new Pair<>(false, null);
        }
        String national = PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        return new Pair<>(true, android.telephony.PhoneNumberUtils.stripSeparators(national));
    }

    /**
     * The parsed number, or null when it is empty or libphonenumber rejects it.
     */
    private static Phonenumber.PhoneNumber parse(String number, String countryIso) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String region = countryIso == null ? "" : countryIso.toUpperCase(Locale.US);
        try {
            return PhoneNumberUtil.getInstance().parse(number, region);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String deviceCountry() {
        MessagingApp application = MessagingApp.getApplication();
        return application != null ? application.getDeviceCountryCode() : Locale.getDefault().getCountry();
    }
}
