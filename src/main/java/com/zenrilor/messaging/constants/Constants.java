/*
 * Shared request codes, build flavor names, avatar-click action keys and question storage, plus
 * two helpers that look up a phone number in the Android contacts provider. Both helpers build a
 * PhoneLookup filter URI from the encoded number, query one column, read only the first matching
 * row and close the cursor before returning. All integer request codes here are distinct, so a
 * result handler can tell them apart by value alone.
 */
package com.zenrilor.messaging.constants;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class Constants {

    public static String HUAWEI_FLAVOR = "prod_mei_huawei";

    public static String MTN_SYRIA_FLAVOR = "prod_mei_messages_mtn_syria";

    public static String SAMSUNG_FLAVOR = "prod_mei_samsung";

    public static int RESULT_CODE = 2233;

    public static int CONTACT_PICKER_RESULT = 2235;

    public static String PHONE = "Phone";
    public static String ADDRESS = "Address";

    /**
     * Has four outcomes: null if the provider returns no cursor, the display name of the first
     * match, the unchanged phone number when nothing matches, and "" if any exception is thrown.
     * For example, an unknown number such as "12345" comes back as "12345".
     */
    public static String getContactName(Context context, String phoneNumber) {
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return null;
            }
            // falls back to the phone number when no contact matches
            String contactName = phoneNumber;
            // When several contacts share the number, only the first row returned is used.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return contactName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Follows the same contract as getContactName, but reads the _id column. A caller cannot tell
     * a missing contact from a real id without comparing the result to the number it passed in.
     */
    public static String getContactID(Context context, String phoneNumber) {
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (cursor == null) {
                return null;
            }
            // falls back to the phone number when no contact matches
            String contactID = phoneNumber;
            if (cursor.moveToFirst()) {
                contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return contactID;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * This is a mutable static list shared by the whole process. It starts empty.
     */
    public static ArrayList<String> asks_mei_questions = new ArrayList<>();


    public static String AVATAR_CLICK_MEI_ALERTS = "mei_alerts";
    public static String AVATAR_CLICK_USER_DETAILS = "user_details";
    public static String AVATAR_CLICK_CALL = "call";
    public static String AVATAR_CLICK_ADD_TO_CONTACTS = "add_to_contacts";
    public static String AVATAR_CLICK_CONTACT_DETAILS = "contact_details";
    public static String AVATAR_CLICK_PERSONALITY = "personality";
    public static int GALLERY_IMAGE_REQUEST_CODE = 25;
    public static int GALLERY_IMAGE_REQUEST_CODE_2 = 255;
    public static int ANY_FILE_REQUEST_CODE = 26;
    public static int REQUEST_IMAGE_CAPTURE = 27;
    public static int REQUEST_IMAGE_CAPTURE_2 = 277;
    public static int REQUEST_VIDEO_CAPTURE = 28;
    public static int PERSONALITY_REQUEST_CODE = 29;
    public static int SIMILARITY_REQUEST_CODE = 30;
    public static int DELETE_ACCOUNT_REQUEST_CODE = 31;
    public static int LOGIN_REQUEST_CODE = 32;
    public static int LOGIN_REQUEST_CODE_FROM_STREAM = 3737;
    public static int PERSONALITY_EDITION_REQUEST_CODE = 34;

    public static int CONTACT_DETAILS_REQUEST_CODE = 35;

}
