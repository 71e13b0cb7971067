package com.zenrilor.messaging.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

/**
 * Address book look-ups around a contact: its photo, its phone number, the starred contacts, and
 * the number to send with a contact's tags.
 */
public class ContactHelper {

    private static final String TAG = "ContactHelper";

    /**
     * The contacts of the address book.
     */
    public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;

    /**
     * The query for the starred contacts on CONTACTS_URI.
     */
    public static class Favorites {
        /**
         * Columns: 0 contact id, 1 display name, 2 photo thumbnail URI, 3 has phone number (0 or
         * 1), 4 lookup key.
         */
        public static final String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.LOOKUP_KEY
        };

        public static final String SELECTION = ContactsContract.Contacts.STARRED + " = 1";
    }

    /**
     * The thumbnail photo of the contact at the address book URI (see Contact.getUri), or null
     * when there is no contact or it has no photo.
     */
    public static Uri getPhotoUri(Context context, Uri contactUri) {
        if (contactUri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.parse(cursor.getString(0));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "no photo for " + contactUri, e);
        }
        return null;
    }

    /**
     * The phone number of the contact with this id, its primary one first; null when it has none.
     */
    public static String getPhoneNumber(Context context, String contactId) {
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = ?", new String[]{contactId},
                Phone.IS_SUPER_PRIMARY + " DESC, " + Phone.IS_PRIMARY + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the numbers of contact " + contactId, e);
        }
        return null;
    }

    /**
     * The number a contact's tags are sent for: its number without separators. It is "" for no
     * contact and for the user's own contact, whose tags go to the user instead.
     */
    public static String parseNumber(Contact contact) {
        if (contact == null || contact.isMe() || contact.getNumber() == null) {
            return "";
        }
        return PhoneNumberUtils.stripSeparators(contact.getNumber());
    }
}
