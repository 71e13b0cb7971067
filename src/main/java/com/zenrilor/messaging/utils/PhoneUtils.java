package com.zenrilor.messaging.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

/**
 * The user's own phone number: as the system knows it, and as the app keeps it for the account.
 */
public class PhoneUtils {

    /**
     * Stored in place of the account number while it is unknown.
     */
    private static final String UNSET_NUMBER = "+0000000000";

    /**
     * The line 1 number of the SIM as the system reports it, or null when the system has none.
     *
     * @throws SecurityException without the permission to read the phone number
     */
    public static String getMyPhoneNumber(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        String number = manager.getLine1Number();
        return TextUtils.isEmpty(number) ? null : number;
    }

    /**
     * The account number. While it is unset, the system number is used when the phone state may
     * be read; when there is none either, the unset marker is stored again and returned, so a
     * later call tries the system once more.
     */
    public static String getYourPhoneNumber(Context context) {
        String accountAddress = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        if (PhoneNumberUtils.compare(UNSET_NUMBER, accountAddress)) {
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    accountAddress = getMyPhoneNumber(context);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            if (accountAddress == null || accountAddress.trim().isEmpty()) {
                CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, UNSET_NUMBER);
                accountAddress = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            }
        }
        return accountAddress;
    }

    /**
     * True when the number is the user's own, compared loosely so formatting differences don't
     * matter. An empty number never is.
     */
    public static boolean isME(String number, Context context) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return PhoneNumberUtils.compare(number, getYourPhoneNumber(context));
    }
}
