/*
 * Builds the Uri of a contact's photo after confirming that the contacts data table holds a photo
 * row for that contact id.
 */
package com.zenrilor.messaging.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Helpers to load contact photo
 */

public class ImageLoader {

    public static Uri getPhotoUri(Context context, String contactId) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Selects the contact's data rows whose MIME type is the photo type; only whether a
            // row exists is used, not its content.
            Cursor cursor = contentResolver
                    .query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID + "=? AND "
                                    + ContactsContract.Data.MIMETYPE + "='"
                                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                            new String[] { String.valueOf(contactId) },
                            null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null; // no photo
                }
                // A query exception, a null cursor or no matching row each give null, so callers
                // must handle a missing photo.
                cursor.close();
            } else {
                return null; // error in cursor process
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // For contact id "7" the result is the contact Uri with id 7 followed by the photo
        // sub-directory; contactId must parse as a long.
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));

        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }
}
