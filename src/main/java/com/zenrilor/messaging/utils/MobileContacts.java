package com.zenrilor.messaging.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.interfaces.OnReadContactListener;
import com.zenrilor.messaging.model.ContactBean;
import com.zenrilor.messaging.model.PhoneNumberBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device address book into ContactBeans: one per contact with a phone number, its
 * first number as the contact number and every number with its type and label.
 */
public class MobileContacts {

    private static final String TAG = MobileContacts.class.getSimpleName();

    private static final String[] PROJECTION = {
            Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.PHOTO_URI
    };

    private final Context mContext;

    public MobileContacts(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Reads the contacts off the main thread and hands them to the listener on the activity's UI
     * thread; a failed read hands over an empty list. With showProgress the shared progress
     * dialog is up while reading.
     */
    public void CallReadContacts(final Activity activity, final OnReadContactListener listener, final boolean showProgress) {
        if (showProgress) {
            Utils.showReadContactsProgressDialog(activity, activity.getString(R.string.reading_contacts));
        }
        MessagingApp.getApplication().mExecutor.execute(() -> {
            final List<ContactBean> contacts = readContacts();
            activity.runOnUiThread(() -> {
                if (showProgress) {
                    Utils.dismissProgressDialog();
                }
                listener.onContactsRead(contacts);
            });
        });
    }

    private List<ContactBean> readContacts() {
        Map<Long, ContactBean> contacts = new LinkedHashMap<>();
        try (Cursor cursor = mContext.getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
                null, null, Phone.DISPLAY_NAME + " ASC")) {
            if (cursor == null) {
                return new ArrayList<>();
            }
            while (cursor.moveToNext()) {
                String number = cursor.getString(2);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                long contactId = cursor.getLong(0);
                ContactBean contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new ContactBean();
                    contact.setContactName(cursor.getString(1));
                    contact.setContactNumber(number);
                    String photo = cursor.getString(5);
                    contact.setContactPicUri(photo == null ? null : Uri.parse(photo));
                    contact.setPhoneList(new ArrayList<>());
                    contacts.put(contactId, contact);
                }
                PhoneNumberBean phone = new PhoneNumberBean();
                phone.setNumber(number);
                phone.setNumberType(String.valueOf(cursor.getInt(3)));
                phone.setNumberLabel(cursor.getString(4));
                contact.getPhoneList().add(phone);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the contacts", e);
        }
        return new ArrayList<>(contacts.values());
    }
}
