/*
 * Static helpers built around one lazily cached default SharedPreferences instance. That instance
 * holds the logged-in user as Gson JSON, plus plain long and int values. The phone helpers check,
 * normalise and nationally format numbers against the device country code using libphonenumber.
 * Also included are a k-way merge of sorted lists, a latest-date lookup and long toasts.
 */
package com.zenrilor.messaging.crushh.utillities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.models.User;
import com.zenrilor.messaging.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CrushhUtils {

    /**
     * Set from whichever Context the first preference call receives and reused from then on;
     * contexts passed later are ignored.
     */
    private static SharedPreferences mSettings;

    public static void clearPreference(Context context, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.remove(key).apply();
    }

    public static void writeToPreferences(Context context, String key, User value) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // The user is stored as a JSON string under the given key.
        String rates = gson.toJson(value);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(key, rates);
        editor.apply();
    }

    public static void writeToPreferences(Context context, String key, long value) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void writeToPreferences(Context context, String key, int value) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static User getUserPreferences(Context context, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // With no stored value the default "" is parsed, and Gson returns null for empty input,
        // which is how getLoggedInUser reports that nobody is logged in.
        return gson.fromJson(mSettings.getString(key, ""), User.class);
    }

    public static User getLoggedInUser(Context context) {
        return CrushhUtils.getUserPreferences(context, "SP_LOGGED_IN_USER");
    }

    public static void setLoggedInUser(Context context, User user) {
        CrushhUtils.writeToPreferences(context, "SP_LOGGED_IN_USER", user);
    }

    public static long getLongPreferences(Context context, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // Long.valueOf("0") simply supplies 0 as the default when the key is absent.
        return mSettings.getLong(key, Long.valueOf("0"));
    }

    public static int getIntPreferences(Context context, String key) {
        if (mSettings == null)
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        return mSettings.getInt(key, 0);
    }

    public static boolean isPossibleNumber(String erroneousPhone){
        // Null or empty input is rejected before the library check, which tests only whether the
        // length is plausible for the device's region.
        return !TextUtils.isEmpty(erroneousPhone) && PhoneNumberUtil.getInstance().isPossibleNumber(erroneousPhone, MessagingApp.getApplication().getDeviceCountryCode());
    }

    public static String getFormattedNumber(String erroneousPhone) {
        // Returns null for null or empty input; otherwise it formats and then strips separators,
        // leaving a compact number.
        if (TextUtils.isEmpty(erroneousPhone)) return null;
        erroneousPhone = PhoneNumberUtils.formatNumber(erroneousPhone, MessagingApp.getApplication().getDeviceCountryCode());
        return android.telephony.PhoneNumberUtils.stripSeparators(erroneousPhone);
    }

    public static String formatNumberToNational(final String phoneNumber, final String countryISO) {
        String parsedPhoneNumber = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (phoneNumber != null) {
            try {
                String numberToParse = PhoneNumberUtils.formatNumber(phoneNumber, countryISO);
                Phonenumber.PhoneNumber number;
                number = phoneUtil.parse(numberToParse, countryISO);
                // Valid and merely possible numbers are both formatted as NATIONAL. Anything else,
                // or a parse failure, leaves parsedPhoneNumber null before stripping.
                if (phoneUtil.isValidNumber(number))
                    parsedPhoneNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                else if (phoneUtil.isPossibleNumber(number))
                    parsedPhoneNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                else parsedPhoneNumber = null;
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return android.telephony.PhoneNumberUtils.stripSeparators(parsedPhoneNumber);
    }

    public static String formatNumberToNational(final String phoneNumber) {
        return formatNumberToNational(phoneNumber, MessagingApp.getApplication().getDeviceCountryCode());
    }

    public static void showError(final Context context, final View view, String message) {
        // An empty or null message falls back to the generic error label.
        showToast(context, TextUtils.isEmpty(message) ? context.getString(R.string.lbl_error) :
                message);
    }

    /**
     * Merges lists that are each sorted ascending by repeatedly taking the smallest head element.
     * For example, {[1,4],[2,3]} yields 1, 2, 3, 4. The input lists are emptied as a side effect,
     * so they must support remove(0). On ties the `<=` picks the last matching list in set
     * iteration order.
     */
    public static <T extends Comparable<? super T>> List<T> merge(Set<List<T>> inputLists) {
        int totalSize = 0;
        for (List<T> l : inputLists)
            totalSize += l.size();
        final List<T> result = new ArrayList<>(totalSize);
        // totalSize is fixed beforehand and every pass removes exactly one element, so the loop
        // ends with every input consumed.
        while (result.size() < totalSize) {
            List<T> min = null;
            for (List<T> l : inputLists)
                if (!l.isEmpty() && (min == null || l.get(0).compareTo(min.get(0)) <= 0))
                    min = l;
            result.add(min.get(0));
            min.remove(0);
        }
        return result;
    }

    public static Date getLastDate(Date[] dates) {
        // Starts at the epoch, so an empty array returns the epoch date. Dates that are not after
        // the current best never replace it, which keeps the first of equal dates.
        Date date = new Date(0);
        for(Date d : dates)
            if(d.after(date))
                date = d;
        return date;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
