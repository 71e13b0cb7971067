/*
 * Holds a list of Contact, built either from number strings or from space-separated recipient ids
 * looked up in RecipientIdCache. It can join the contacts' names or numbers with a given
 * separator. Its number list drops empty values and duplicates, and serialize joins that list with
 * ";". Equality ignores order: two lists match when their sizes agree and each of this list's
 * contacts is found in the other.
 */
package com.zenrilor.messaging.data;

import android.text.TextUtils;

import com.zenrilor.messaging.transaction.SmsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContactList extends ArrayList<Contact> {

    /**
     * Null or empty numbers are skipped, so the result can be shorter than the input.
     */
    public static ContactList getByNumbers(final Iterable<String> numbers, boolean canonical) {
        ContactList contacts = new ContactList();
        for (final String number : numbers) {
            if (!TextUtils.isEmpty(number)) {
                contacts.add(Contact.get(number, canonical, true));
            }
        }
        return contacts;
    }

    public static ContactList getByIds(final String spaceSepIds, boolean canonical) {
        final ContactList contacts = new ContactList();

        final List<RecipientIdCache.Entry> entries = RecipientIdCache.getAddresses(spaceSepIds);
        // A null list from the cache throws NullPointerException here, instead of giving an empty
        // result.
        for (final RecipientIdCache.Entry entry : Objects.requireNonNull(entries)) {
            // Null entries, entries with empty numbers and failed lookups are dropped. Each kept
            // contact carries the recipient id it was resolved from.
            if (entry != null && !TextUtils.isEmpty(entry.number)) {
                final Contact contact = Contact.get(entry.number, canonical, true);
                if (contact != null) {
                    contact.setRecipientId(entry.id);
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    public String formatNames(final String separator) {
        final String[] names = new String[size()];
        int i = 0;
        for (final Contact contact : this) {
            names[i] = contact.getName();
            i++;
        }
        return TextUtils.join(separator, names);
    }

    public String formatNumbers(final String separator) {
        final String[] numbers = new String[size()];
        int i = 0;
        for (final Contact contact : this) {
            numbers[i] = contact.getNumber();
            i++;
        }
        return TextUtils.join(separator, numbers);
    }

    public String serialize() {
        // Uses the stored numbers, not the canonical ones. For example, numbers "123", "456",
        // "123" serialize to "123;456".
        return TextUtils.join(";", getNumbers());
    }

    public String[] getNumbers() {
        return getNumbers(false);
    }

    public String[] getNumbers(boolean canonical) {
        final List<String> numbers = new ArrayList<>();
        for (final Contact contact : this) {
            String number = contact.getNumber();
            // Duplicates are removed after the conversion, so two stored forms that parse to the
            // same address are kept once. A value that becomes empty is dropped.
            if (canonical) {
                number = SmsHelper.parseMmsAddress(number);
            }
            if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                numbers.add(number);
            }
        }

        return numbers.toArray(new String[0]);
    }

    /**
     * Any object that is not a ContactList, including a plain ArrayList with the same contacts,
     * fails the cast and compares unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        try {
            final ContactList list = (ContactList) o;
            if (size() != list.size()) {
                return false;
            }
            for (final Contact contact : this) {
                if (!list.contains(contact)) {
                    return false;
                }
            }
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }
}
