/*
 * Two static helpers: one for the user's own phone number and one for a contact's photo.
 * getMyPhoneNumber keeps the number in the CAPreferences entry MY_PHONE_NUMBER_CRUSHH_ACCOUNT,
 * with PHONE_NUMBER_DEFAULT as the not-yet-known value, and asks the system only while the stored
 * value matches it. retrieveContactPhoto maps a phone number to a contact id through the contacts
 * provider's phone lookup, then decodes that contact's photo into a Bitmap.
 */
package com.zenrilor.personality;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.PhoneUtils;

import java.io.IOException;
import java.io.InputStream;

public class MeiUtils {
    /**
     * The not-yet-known marker. It is matched with PhoneNumberUtils.compare rather than equals, so
     * differently formatted equivalents also count as unknown.
     */
    private static final String PHONE_NUMBER_DEFAULT = "+0000000000";

    /**
     * Returns the stored number unless it matches the default. If it does and READ_PHONE_STATE is
     * granted, the number comes from PhoneUtils; a number found there is returned but not written
     * to preferences.
     */
    public static String getMyPhoneNumber(Context context) {
        String myNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        if (PhoneNumberUtils.compare(PHONE_NUMBER_DEFAULT,myNumber )) {

            // check read permission
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("Mei", "READ_PHONE_STATE permission not granted, asking for it...");
            } else {
                Log.d("Mei", "READ_PHONE_STATE permission granted, getting the phone number from the system..");
                myNumber = PhoneUtils.getMyPhoneNumber(context);
            }

            // Without permission, myNumber still holds the stored default, which is not blank. The
            // reset therefore runs only when the system lookup gave null or blank, and then the
            // default is written back and read again.
            if (myNumber == null || myNumber.trim().isEmpty())
            {
                //reset it
                CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, PHONE_NUMBER_DEFAULT);
                myNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            }
        }
        return myNumber;
    }

    /**
     * Returns null when no contact matches, the contact has no photo, or the lookup throws one of
     * the caught exceptions.
     */
    public static Bitmap retrieveContactPhoto(Context context, String number) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        String[] projection = new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID
        };

        String contactId = null;
        Bitmap bitmapIcon = null;
        try {
            // get the contact id from the phone number:
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);

            if (cursor != null) {
                // If several contacts share the number, each row overwrites contactId, so the last
                // row's id is used.
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
                cursor.close();
            }

            // if we found the contact id, then get the image:
            try {
                // With no matching contact, contactId is null. Long.valueOf then throws
                // NumberFormatException, which the catch below turns into a null result.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)));

                if (inputStream != null){
                    bitmapIcon = BitmapFactory.decodeStream(inputStream);
                    // If the photo data cannot be decoded, decodeStream gives null and the method
                    // returns null.
                    inputStream.close();
                }
            } catch (IOException | NumberFormatException e){
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return bitmapIcon;
    }
}
