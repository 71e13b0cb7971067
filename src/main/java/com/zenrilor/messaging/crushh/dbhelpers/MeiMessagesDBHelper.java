/*
 * Keeps each contact's mei messages as one JSON array stored in a single mei_messages_table row
 * keyed by the contact id, and offers merge, remove and query operations on those arrays.
 * Per-contact changes read the stored list through getAllMeiMessagesArrayList, change it in memory
 * and pass the whole list to update, which serializes it with Gson and inserts it under the
 * contact id. Reads drop messages whose status is "delete". The eligible and unread queries keep
 * only messages whose display timestamp has passed, and the unread ones look under both the raw
 * contact id and its hashed form.
 */
package com.zenrilor.messaging.crushh.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.events.MEIMessagesReceivedEvent;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class MeiMessagesDBHelper extends BaseDBHelper {
    /**
     * Lazily created singleton shared by all callers of getInstance.
     */
    private static MeiMessagesDBHelper mHelper;

    private MeiMessagesDBHelper(Context context) {
        super(context);
    }

    /**
     * Returns null when no instance exists yet and context is null; the application context is
     * stored so that the helper does not hold on to a shorter-lived context.
     */
    public static MeiMessagesDBHelper getInstance(Context context) {
        if (mHelper == null && context != null) {
            mHelper = new MeiMessagesDBHelper(context.getApplicationContext());
        }
        return mHelper;
    }

    /**
     * Wraps the message in a fresh list, which the list overload then extends and filters in
     * place.
     */
    public void add(String contactNumber, MeiMessage meiMessage) {
        ArrayList<MeiMessage> al = new ArrayList<>();
        al.add(meiMessage);

        add(contactNumber, al);
    }

    /**
     * Parses sJson as a JSON array and converts each element with Gson, then merges the result for
     * the contact and posts MEIMessagesReceivedEvent. If parsing fails partway, the messages
     * parsed before the failure are still added, and the event is posted even when nothing was
     * added.
     */
    public void generateToTestMeiMessage(String contactNumber, String sJson) {

        Gson gson = new Gson();
        JSONArray jsonArray;
        ArrayList<MeiMessage> meiMessageArrayList = new ArrayList<>();

        try {
            jsonArray = new JSONArray(sJson);
            for (int i = 0; i < jsonArray.length(); i++) {

                MeiMessage meiMessage = gson.fromJson(jsonArray.get(i).toString(), MeiMessage.class);
                meiMessageArrayList.add(meiMessage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        add(contactNumber, meiMessageArrayList);

        EventBus.getDefault().post(new MEIMessagesReceivedEvent(contactNumber));
        Log.d(TAG, "Inserted Stats in DB -> " + contactNumber);
    }

    /**
     * Does the same parse and merge as generateToTestMeiMessage but posts no event; elements with
     * status "delete" remove stored messages that share their id, through add.
     */
    public void setDeleteTestMeiMessage(String contactNumber, String sJson) {

        Gson gson = new Gson();
        JSONArray jsonArray;
        ArrayList<MeiMessage> meiMessageArrayList = new ArrayList<>();

        try {
            jsonArray = new JSONArray(sJson);
            for (int i = 0; i < jsonArray.length(); i++) {

                MeiMessage meiMessage = gson.fromJson(jsonArray.get(i).toString(), MeiMessage.class);
                meiMessageArrayList.add(meiMessage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        add(contactNumber, meiMessageArrayList);

        Log.d(TAG, "Inserted Stats in DB -> " + contactNumber);
    }

    /**
     * Merges new messages into the contact's stored list and rewrites the row. The passed list is
     * changed in place and ends up as the stored list, so callers should not expect its old
     * contents afterwards. A null or empty list returns with no write and no sync.
     */
    public void add(String contactNumber, ArrayList<MeiMessage> meiMessages) {

        if (meiMessages == null || meiMessages.size() == 0)
            return;

        // Null here means the contact has no row or the read failed, so the else branch handles a
        // first write without any matching.
        ArrayList<MeiMessage> meiMessageArrayList = getAllMeiMessagesArrayList(contactNumber);
        if (meiMessageArrayList != null) {

            ArrayList<MeiMessage> toRemoveMessage = new ArrayList<>();

            for (MeiMessage currentMeiMessage : meiMessages) {

                // The lookup depends only on contactNumber, so every message in the batch gets the
                // same name, and the number itself is used when there is no contact or no name.
                Contact contact = Contact.get(contactNumber, false, true);
                if (contact == null || contact.getName().isEmpty()) {
                    currentMeiMessage.setContactName(contactNumber);
                } else {
                    currentMeiMessage.setContactName(contact.getName());
                }

                // A new message with status "delete" is queued for removal itself. If it also
                // shares an id with a stored message, that stored copy is removed as well, so such
                // a message works as a deletion.
                if ("delete".equals(currentMeiMessage.getStatus())) {
                    toRemoveMessage.add(currentMeiMessage);
                }

                // A stored message gives way to a new one when the ids match. Otherwise, if the
                // new message has a subtype, it gives way when the subtype and a nonzero type id
                // both match, and failing that when a nonzero type id matches. Example: stored [id
                // 1 type 5, id 2 type 0] with new [id 3 type 5, no subtype] gives [id 3, id 2],
                // because id 1 shares type 5.
                for (MeiMessage originalMeiMessage : meiMessageArrayList) {
                    if (currentMeiMessage.getMeiMessageId() == originalMeiMessage.getMeiMessageId()) {
                        toRemoveMessage.add(originalMeiMessage);
                    } else if (currentMeiMessage.getSubtype() != null && !currentMeiMessage.getSubtype().isEmpty()) {
                        if (currentMeiMessage.getSubtype().equals(originalMeiMessage.getSubtype()) && currentMeiMessage.getMeiMessageTypeId() != 0 && currentMeiMessage.getMeiMessageTypeId() == originalMeiMessage.getMeiMessageTypeId()) {
                            toRemoveMessage.add(originalMeiMessage);
                        }
                    } else if (currentMeiMessage.getMeiMessageTypeId() != 0 && currentMeiMessage.getMeiMessageTypeId() == originalMeiMessage.getMeiMessageTypeId()) {
                        toRemoveMessage.add(originalMeiMessage);
                    }
                }

            }
            // New messages stay ahead of the stored ones. removeAll then drops every element that
            // MeiMessage.equals matches against a queued one, which covers both the replaced
            // stored messages and the "delete" messages.
            meiMessages.addAll(meiMessageArrayList);
            meiMessages.removeAll(toRemoveMessage);

        } else {
            // With no stored list there is nothing to replace, so only names are set and "delete"
            // messages dropped.
            ArrayList<MeiMessage> toRemoveMessage = new ArrayList<>();
            for (MeiMessage currentMeiMessage : meiMessages) {

                Contact contact = Contact.get(contactNumber, false, true);
                if (contact == null || contact.getName().isEmpty()) {
                    currentMeiMessage.setContactName(contactNumber);
                } else {
                    currentMeiMessage.setContactName(Contact.get(contactNumber, false, true).getName());
                }

                if ("delete".equals(currentMeiMessage.getStatus())) {
                    toRemoveMessage.add(currentMeiMessage);
                }
            }
            meiMessages.removeAll(toRemoveMessage);
        }

        // Writes even when filtering left the list empty, which stores "[]" for the contact.
        update(contactNumber, meiMessages);

        // When IS_DATABASE_SYNCED is set, the same merged list is also handed to DataSource on a
        // new thread, so the caller does not wait for that step.
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            new Thread(() -> {
                DataSource.INSTANCE.setConversationMeiMessages(MessagingApp.getApplication().getApplicationContext(), meiMessages, contactNumber);
            }).start();
        }
    }

    /**
     * Removes only the first message with this id and rewrites the row; when there is no row or no
     * match, nothing is written.
     */
    public void remove(String contactNumber, int meiMessageId) {
        ArrayList<MeiMessage> meiMessages = getAllMeiMessagesArrayList(contactNumber);
        if (meiMessages != null && meiMessages.size() != 0) {
            for (int i = 0; i < meiMessages.size(); i++) {
                if (meiMessages.get(i).getMeiMessageId() == meiMessageId) {
                    meiMessages.remove(i);
                    update(contactNumber, meiMessages);
                    return;
                }
            }
        }
    }

    /**
     * Finds the id across all contacts using the list tagged with contact ids, then reloads that
     * contact's own list and removes the first match there. The scan carries on after a hit, so
     * the id is removed under every contact that holds it.
     */
    public void remove(int meiMessageId) {
        ArrayList<MeiMessage> meiMessages = getAllMeiMessagesArrayListWithContactId();

        if (meiMessages != null && meiMessages.size() != 0) {
            for (int i = 0; i < meiMessages.size(); i++) {
                if (meiMessages.get(i).getMeiMessageId() == meiMessageId) {
                    String contactId = meiMessages.get(i).getContactNumber();

                    ArrayList<MeiMessage> contactMeiMessages = getAllMeiMessagesArrayList(contactId);

                    if (contactMeiMessages != null && contactMeiMessages.size() > 0) {
                        for (int j = 0; j < contactMeiMessages.size(); j++) {
                            if (contactMeiMessages.get(j).getMeiMessageId() == meiMessageId) {
                                contactMeiMessages.remove(j);
                                update(contactId, contactMeiMessages);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the entire list as one JSON string under the contact id, so every change rewrites the
     * contact's whole array. synchronized stops updates made through this instance from
     * interleaving, and a failed insert returns -1, which is only logged.
     */
    synchronized private void update(String contactNumber, ArrayList<MeiMessage> meiMessages) {
        Gson gson = new Gson();
        String json = gson.toJson(meiMessages, ArrayList.class);

        ContentValues initialValues = new ContentValues();
        initialValues.put("id", contactNumber);
        initialValues.put("mei_messages", json);
        long index = this.getDB().insert("mei_messages_table", null, initialValues);

        Log.d(TAG, "Inserted/updated id: " + index);
    }

    /**
     * Returns null when the contact has no row or the query or parse fails, while a row holding
     * "[]" gives an empty list. Messages with status "delete" are filtered out of the result but
     * left in the stored JSON.
     */
    public ArrayList<MeiMessage> getAllMeiMessagesArrayList(String contactId) {
        Cursor cursor = null;
        ArrayList<MeiMessage> meiMessages = null;

        try {
            cursor = this.getDB().query("mei_messages_table", new String[]{"mei_messages"}, "id=?", new String[]{contactId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String meiMessagesJson = cursor.getString(cursor.getColumnIndex("mei_messages"));
                    // Because of type erasure, Gson needs the full ArrayList<MeiMessage> type from
                    // a TypeToken to build MeiMessage objects rather than generic maps.
                    Type type = new TypeToken<ArrayList<MeiMessage>>() {
                    }.getType();

                    ArrayList<MeiMessage> toRemoveMessage = new ArrayList<>();
                    meiMessages = (ArrayList<MeiMessage>) new Gson().fromJson(meiMessagesJson, type);

                    for (MeiMessage meiMessage : meiMessages) {
                        if ("delete".equals(meiMessage.getStatus())) {
                            toRemoveMessage.add(meiMessage);
                        }
                    }
                    meiMessages.removeAll(toRemoveMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return meiMessages;
    }

    /**
     * Messages may be stored under the raw contact id or under EncryptUtils.hashThis of it, so
     * both keys are checked. The result is true when either key holds at least one message whose
     * display time has passed, and a null contactId gives false.
     */
    public static boolean hasUnreadMeiMessages(String contactId, Context context) {
        boolean hasUnread = false;
        if (contactId != null) {

            ArrayList<MeiMessage> meiMessages = MeiMessagesDBHelper.getInstance(context).getEligibleMeiMessagesArrayList(contactId);
            ArrayList<MeiMessage> meiMessagesHashed = MeiMessagesDBHelper.getInstance(context).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(contactId));

            if (meiMessages != null && meiMessages.size() > 0) {
                if (meiMessagesHashed != null && meiMessagesHashed.size() > 0) {
                    meiMessages.addAll(meiMessagesHashed);
                }
            } else {
                if (meiMessagesHashed != null && meiMessagesHashed.size() > 0) {
                    meiMessages = meiMessagesHashed;
                }
            }

            if (meiMessages != null && !meiMessages.isEmpty()) {
                hasUnread = true;
            }
        }
        return hasUnread;
    }

    /**
     * Returns the raw-key eligible list with the hashed-key list appended, or the hashed list
     * alone when the raw one is empty or absent. A null contactId gives an empty list, but null
     * comes back when the raw id has no row and the hashed id yields no messages.
     */
    public static ArrayList<MeiMessage> getUnreadMeiMessages(String contactId, Context context) {
        ArrayList<MeiMessage> meiMessages = new ArrayList<>();

        if (contactId != null) {
            meiMessages = MeiMessagesDBHelper.getInstance(context).getEligibleMeiMessagesArrayList(contactId);
            ArrayList<MeiMessage> meiMessagesHashed = MeiMessagesDBHelper.getInstance(context).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(contactId));

            if (meiMessages != null && meiMessages.size() > 0) {
                if (meiMessagesHashed != null && meiMessagesHashed.size() > 0) {
                    meiMessages.addAll(meiMessagesHashed);
                }
            } else {
                if (meiMessagesHashed != null && meiMessagesHashed.size() > 0) {
                    meiMessages = meiMessagesHashed;
                }
            }
        }
        return meiMessages;
    }

    /**
     * Keeps messages whose display timestamp is at or before the current time and sorts them by
     * MeiMessage's natural order. Example: with now at 1000, timestamps 900, 1000 and 1100 keep
     * the first two. Returns null when the contact has no row.
     */
    public ArrayList<MeiMessage> getEligibleMeiMessagesArrayList(String contactId) {
        ArrayList<MeiMessage> fullMeiMessages = getAllMeiMessagesArrayList(contactId);
        if (fullMeiMessages == null)
            return null;
        ArrayList<MeiMessage> eligibleMeiMessages = new ArrayList<>();
        for (MeiMessage meiMessage : fullMeiMessages) {
            if (meiMessage.getDisplayTimestamp() <= System.currentTimeMillis()) {
                eligibleMeiMessages.add(meiMessage);
            }
        }
        Collections.sort(eligibleMeiMessages);
        return eligibleMeiMessages;
    }

    /**
     * Releases the first message in stored order whose display time is still in the future by
     * setting that time to now. It then sorts and rewrites the whole list and returns all of it,
     * not just the released message. The size check on eligibleMeiMessages limits this to one
     * release. With no future message, the list is still sorted and written back, which also drops
     * any "delete" entries because the list came from the filtered read.
     */
    public ArrayList<MeiMessage> getOneDelayedMeiMessagesArrayList(String contactId) {
        ArrayList<MeiMessage> fullMeiMessages = getAllMeiMessagesArrayList(contactId);
        if (fullMeiMessages == null)
            return null;
        ArrayList<MeiMessage> eligibleMeiMessages = new ArrayList<>();
        for (MeiMessage meiMessage : fullMeiMessages) {
            if (eligibleMeiMessages.size() == 0 && meiMessage.getDisplayTimestamp() > System.currentTimeMillis()) {
                int index = fullMeiMessages.indexOf(meiMessage);
                meiMessage.setDisplayTimestamp(System.currentTimeMillis());
                fullMeiMessages.set(index, meiMessage);
                eligibleMeiMessages.add(meiMessage);
            }
        }
        Collections.sort(fullMeiMessages);
        update(contactId, fullMeiMessages);
        return fullMeiMessages;
    }

    /**
     * Collects the stored mei messages of all contacts into one list.
     */
    public ArrayList<MeiMessage> getAllMeiMessagesArrayList() {
        // Joins every row's array and skips rows stored as exactly "[]". Returns null when there
        // are no rows or every row is empty. Unlike the per-contact read, messages with status
        // "delete" are kept.
        Cursor cursor = null;
        ArrayList<MeiMessage> meiMessages = null;

        try {
            cursor = this.getDB().query("mei_messages_table", new String[]{"mei_messages"}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    String meiMessagesJson = cursor.getString(cursor.getColumnIndex("mei_messages"));
                    if (!meiMessagesJson.equalsIgnoreCase("[]")) {
                        Type type = new TypeToken<ArrayList<MeiMessage>>() {
                        }.getType();
                        if (meiMessages == null) {
                            meiMessages = (ArrayList<MeiMessage>) new Gson().fromJson(meiMessagesJson, type);
                        } else {
                            meiMessages.addAll((ArrayList<MeiMessage>) new Gson().fromJson(meiMessagesJson, type));
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return meiMessages;
    }

    /**
     * Collects the stored mei messages of all contacts, tagging each with the id of its contact.
     */
    public ArrayList<MeiMessage> getAllMeiMessagesArrayListWithContactId() {
        // Copies each row's id into its messages' contactNumber, which remove(int) uses to find
        // the owning row. Rows holding "[]" are skipped, null is returned when nothing is found,
        // and "delete" messages are kept.
        Cursor cursor = null;
        ArrayList<MeiMessage> meiMessages = null;

        try {
            cursor = this.getDB().query("mei_messages_table", new String[]{"mei_messages", "id"}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    String xContactId = cursor.getString(cursor.getColumnIndex("id"));
                    String meiMessagesJson = cursor.getString(cursor.getColumnIndex("mei_messages"));
                    if (!meiMessagesJson.equalsIgnoreCase("[]")) {
                        Type type = new TypeToken<ArrayList<MeiMessage>>() {
                        }.getType();
                        if (meiMessages == null) {
                            meiMessages = (ArrayList<MeiMessage>) new Gson().fromJson(meiMessagesJson, type);
                            for (MeiMessage meiMessage : meiMessages) {
                                meiMessage.setContactNumber(xContactId);
                                meiMessages.set(meiMessages.indexOf(meiMessage), meiMessage);
                            }
                        } else {
                            ArrayList<MeiMessage> message = (ArrayList<MeiMessage>) new Gson().fromJson(meiMessagesJson, type);
                            for (MeiMessage meiMessage : message) {
                                meiMessage.setContactNumber(xContactId);
                                message.set(message.indexOf(meiMessage), meiMessage);
                            }
                            meiMessages.addAll(message);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return meiMessages;
    }


    /**
     * Deletes every contact's row in one statement, then closes the database returned by getDB.
     */
    public void deleteAllData() {
        SQLiteDatabase db = getDB();
        db.delete("mei_messages_table", null, null);
        db.close();
    }
}
