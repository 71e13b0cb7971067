package com.zenrilor.messaging.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the phone's address book for the app's own database: the contacts with their numbers,
 * the contact groups as group contacts, and the names behind numbers.
 */
public class ContactUtils {

    private static final String TAG = "ContactUtils";

    /**
     * A group of the address book with the numbers of its members, e.g. "Family" with
     * "+15551234, +15555678".
     */
    public static class ContactGroup {
        public final String title;
        public final List<String> phoneNumbers;

        public ContactGroup(String title, List<String> phoneNumbers) {
            this.title = title;
            this.phoneNumbers = phoneNumbers;
        }

        /**
         * A contact named after the group whose number lists the members' numbers separated by
         * ", ", as a conversation with them stores its numbers.
         */
        public Contact toContact() {
            Contact contact = new Contact();
            contact.setName(title);
            contact.setPhoneNumber(TextUtils.join(", ", phoneNumbers));
            return contact;
        }
    }

    /**
     * One contact for each number of the address book, named as there. A number already stored
     * in the app's database starts from the stored contact, so its Mei account state is kept when
     * the list is stored again. Without permission to read the contacts the list is empty.
     */
    public static List<Contact> queryContacts(Context context, DataSource dataSource) {
        Map<String, String> names = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.DISPLAY_NAME}, null, null,
                Phone.DISPLAY_NAME + " ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    if (TextUtils.isEmpty(number) || names.containsKey(number)) {
                        continue;
                    }
                    String name = cursor.getString(1);
                    names.put(number, TextUtils.isEmpty(name) ? number : name);
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the contacts", e);
        }

        List<Contact> contacts = new ArrayList<>();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            List<Contact> stored = dataSource.getContacts(context, entry.getKey());
            Contact contact = stored.isEmpty() ? new Contact() : stored.get(0);
            contact.setPhoneNumber(entry.getKey());
            contact.setName(entry.getValue());
            contacts.add(contact);
        }
        return contacts;
    }

    /**
     * The groups of the address book that have members with a phone number, each with one number
     * per member. Without permission to read the contacts the list is empty.
     */
    public static List<ContactGroup> queryContactGroups(Context context) {
        List<ContactGroup> groups = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        try {
            Map<Long, String> titles = new LinkedHashMap<>();
            try (Cursor cursor = resolver.query(Groups.CONTENT_URI,
                    new String[]{Groups._ID, Groups.TITLE}, Groups.DELETED + " = 0", null,
                    Groups.TITLE + " ASC")) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String title = cursor.getString(1);
                        if (!TextUtils.isEmpty(title)) {
                            titles.put(cursor.getLong(0), title);
                        }
                    }
                }
            }
            if (titles.isEmpty()) {
                return groups;
            }

            Map<Long, Set<Long>> members = new HashMap<>();
            try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{GroupMembership.GROUP_ROW_ID, GroupMembership.CONTACT_ID},
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{GroupMembership.CONTENT_ITEM_TYPE}, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long groupId = cursor.getLong(0);
                        if (!titles.containsKey(groupId)) {
                            continue;
                        }
                        Set<Long> contactIds = members.get(groupId);
                        if (contactIds == null) {
                            contactIds = new LinkedHashSet<>();
                            members.put(groupId, contactIds);
                        }
                        contactIds.add(cursor.getLong(1));
                    }
                }
            }

            Map<Long, String> numbers = new HashMap<>();
            try (Cursor cursor = resolver.query(Phone.CONTENT_URI,
                    new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.IS_PRIMARY}, null, null,
                    Phone.IS_PRIMARY + " DESC")) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long contactId = cursor.getLong(0);
                        String number = cursor.getString(1);
                        if (!TextUtils.isEmpty(number) && !numbers.containsKey(contactId)) {
                            numbers.put(contactId, number);
                        }
                    }
                }
            }

            for (Map.Entry<Long, String> group : titles.entrySet()) {
                Set<Long> contactIds = members.get(group.getKey());
                if (contactIds == null) {
                    continue;
                }
                List<String> groupNumbers = new ArrayList<>();
                for (Long contactId : contactIds) {
                    String number = numbers.get(contactId);
                    if (number != null && !groupNumbers.contains(number)) {
                        groupNumbers.add(number);
                    }
                }
                if (!groupNumbers.isEmpty()) {
                    groups.add(new ContactGroup(group.getValue(), groupNumbers));
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the contact groups", e);
        }
        return groups;
    }

    /**
     * The address-book names of the ", " separated numbers, joined the same way; a number without
     * a contact (or without permission to read the contacts) stands for itself.
     */
    public static String findContactNames(String numbers, Context context) {
        if (TextUtils.isEmpty(numbers)) {
            return numbers;
        }
        List<String> names = new ArrayList<>();
        for (String part : numbers.split(",")) {
            String number = part.trim();
            if (number.isEmpty()) {
                continue;
            }
            names.add(findContactName(number, context));
        }
        return TextUtils.join(", ", names);
    }

    private static String findContactName(String number, Context context) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "no contact name for " + number, e);
        }
        return number;
    }
}
