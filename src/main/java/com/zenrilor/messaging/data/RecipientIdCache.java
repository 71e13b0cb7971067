package com.zenrilor.messaging.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.zenrilor.MessagingApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The addresses behind the recipient ids of the system's conversations (the recipient_ids column
 * of a thread), read from the mms-sms canonical-addresses table. A recipient id names one address
 * for good, so each address is read once and kept for the life of the process.
 */
public class RecipientIdCache {

    private static final String TAG = "RecipientIdCache";

    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

    private static final Map<Long, String> sCache = new HashMap<>();

    /**
     * One recipient: its id and its address (a phone number or an email).
     */
    public static class Entry {
        public long id;
        public String number;

        public Entry(long id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    /**
     * The recipients of space separated ids, e.g. "12 34", in the order given. Ids that are not
     * numbers, or that the store does not know, are left out, so the list can be shorter than
     * the ids, and is empty for null or "".
     */
    public static List<Entry> getAddresses(String spaceSepIds) {
        List<Entry> entries = new ArrayList<>();
        if (TextUtils.isEmpty(spaceSepIds)) {
            return entries;
        }

        List<Long> ids = new ArrayList<>();
        for (String part : spaceSepIds.trim().split("\\s+")) {
            try {
                ids.add(Long.parseLong(part));
            } catch (NumberFormatException e) {
                Log.w(TAG, "not a recipient id: " + part);
            }
        }

        synchronized (sCache) {
            List<Long> missing = new ArrayList<>();
            for (Long id : ids) {
                if (!sCache.containsKey(id) && !missing.contains(id)) {
                    missing.add(id);
                }
            }
            if (!missing.isEmpty()) {
                fill(missing);
            }
            for (Long id : ids) {
                String number = sCache.get(id);
                if (number != null) {
                    entries.add(new Entry(id, number));
                }
            }
        }
        return entries;
    }

    /**
     * Reads the addresses of the ids into the cache. Without READ_SMS, or without the provider,
     * nothing is added and the ids are asked for again next time.
     */
    private static void fill(List<Long> ids) {
        MessagingApp app = MessagingApp.getApplication();
        if (app == null) {
            return;
        }
        Context context = app.getApplicationContext();
        String selection = Telephony.CanonicalAddressesColumns._ID + " IN (" + TextUtils.join(",", ids) + ")";
        try (Cursor cursor = context.getContentResolver().query(CANONICAL_ADDRESSES_URI,
                new String[]{Telephony.CanonicalAddressesColumns._ID, Telephony.CanonicalAddressesColumns.ADDRESS},
                selection, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String address = cursor.getString(1);
                if (!TextUtils.isEmpty(address)) {
                    sCache.put(cursor.getLong(0), address);
                }
            }
        } catch (SecurityException | SQLiteException e) {
            Log.w(TAG, "cannot read the recipient addresses", e);
        }
    }
}
