/*
 * Finds contacts whose conversation thread carries a "failed_to_sync" flag and republishes their
 * data through TagDataHandler. There are two independent check/fix pairs, one for values and one
 * for timestamps, and each pair shares its own list. A check method fills its list and returns
 * whether it is non-empty. The matching fix method republishes each entry and then clears the
 * list, so check must run before fix. Custom tags are handled separately and depend only on stored
 * preferences, not on the contact cache.
 */
package com.zenrilor.messaging.crushh.transaction;

import android.content.Context;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SyncContactDetails {

    private Context mContext;
    /**
     * Filled by checkSyncNeeded and emptied by fixFailedSync; a second check without a fix in
     * between appends the same numbers again.
     */
    private List<String> numbersToPush;
    /**
     * Kept apart from numbersToPush so the timestamp pass can be fixed on its own schedule, even
     * though both lists come from the same flag.
     */
    private List<String> numbersTimestampToPush;

    public SyncContactDetails(Context context) {
        this.mContext = context;
        numbersToPush = new ArrayList<>();
        numbersTimestampToPush = new ArrayList<>();
    }

    /**
     * Walks the cached contact list and returns false when the cache is null. Only contacts that
     * exist in the database are considered, and only if they have a non-empty number and a thread
     * id other than -1. Each of those is collected when its per-thread "failed_to_sync" preference
     * is true.
     */
    public boolean checkSyncNeeded(){
        ArrayList<Contact> contacts = Contact.getContactsListCache();
        if(contacts != null){
            for( int i=0; i<contacts.size(); i++){
                if(contacts.get(i).existsInDatabase()){
                    ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
                    String phoneNumber = contacts.get(i).getNumber();
                    long threadId = Utils.getThreadId(mContext, phoneNumber);
                    // A thread id of -1 is treated as no conversation, so no per-thread
                    // preferences can be read for it.
                    if (phoneNumber != null && !phoneNumber.isEmpty() && threadId != -1) {
                        ConversationPrefsHelper conversationPrefsHelper = new ConversationPrefsHelper(mContext, threadId);
                        if(conversationPrefsHelper.getBoolean("failed_to_sync", false))
                            numbersToPush.add(phoneNumber);
                    }
                }
            }
        }
        if(numbersToPush.size() != 0)
            return true;
        else
            return false;
    }

    public void fixFailedSync(){
        for(int i=0; i<numbersToPush.size(); i++)
            TagDataHandler.republishValues(numbersToPush.get(i));
        // Clearing the list lets the next check start from empty rather than republishing old
        // entries.
        numbersToPush.clear();
    }

    public boolean checkSyncTimestampNeeded(){
        ArrayList<Contact> contacts = Contact.getContactsListCache();
        if(contacts != null){
            for( int i=0; i<contacts.size(); i++){
                if(contacts.get(i).existsInDatabase()){
                    ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
                    String phoneNumber = contacts.get(i).getNumber();
                    long threadId = Utils.getThreadId(mContext, phoneNumber);
                    if (phoneNumber != null && !phoneNumber.isEmpty() && threadId != -1) {
                        ConversationPrefsHelper conversationPrefsHelper = new ConversationPrefsHelper(mContext, threadId);
                        // The same flag as in checkSyncNeeded is tested here, so both lists end up
                        // holding the same numbers for a given cache state.
                        if(conversationPrefsHelper.getBoolean("failed_to_sync", false))
                            numbersTimestampToPush.add(phoneNumber);
                    }
                }
            }
        }
        if(numbersTimestampToPush.size() != 0)
            return true;
        else
            return false;
    }

    public void fixTimestampFailedSync(){
        for(int i=0; i<numbersTimestampToPush.size(); i++)
            TagDataHandler.republishTimestampValues(numbersTimestampToPush.get(i));
        numbersTimestampToPush.clear();
    }

    // function to check if the custom tags sync is needed or not
    public boolean checkCustomTagsSyncNeeded(){
        return CAPreferences.getBoolean(CAPreference.CUSTOM_TAG_SYNC_FAILED);
    }

    // function to sync the custom tags which failed to sync earlier
    public void fixFailedCustomTagsSync(){
        Set<String> customTagsSyncFailed =  CAPreferences.getStringSet(CAPreference.LIST_CUSTOM_TAGS_SYNC_FAILED);
        // Each stored key is deleted in turn; neither the failure flag nor the stored set is reset
        // in this method.
        for(String key : customTagsSyncFailed)
            TagDataHandler.deleteCustomTags(key);
    }
}
