package com.zenrilor.messaging.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A contact of the device's address book (ContactsContract) found by phone number or email: name,
 * phone type and label, photo and contact URI. Contacts are cached, one instance per number, and
 * loaded in the background unless the caller may block; listeners hear about every load that
 * changes a contact. getMe gives the user's own profile.
 */
public class Contact {

    private static final String TAG = "Contact";

    /**
     * Number of the user's own contact while the profile has no phone number.
     */
    private static final String SELF_ITEM_KEY = "Self_Item_Key";

    /**
     * Numbers are cached under their last digits; PhoneNumberUtils.compare then decides between
     * the contacts that share a key.
     */
    private static final int CACHE_KEY_DIGITS = 7;

    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    private static Context sContext;
    private static ContentObserver sObserver;
    private static final Map<String, List<Contact>> sCache = new HashMap<>();
    private static ContactList sContactsListCache;
    private static Contact sMe;
    /**
     * Held weakly, so a row that is recycled without removeListener does not stay alive.
     */
    private static final Set<UpdateListener> sListeners =
            Collections.newSetFromMap(new WeakHashMap<UpdateListener, Boolean>());
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();
    private static volatile int sInvalidations;

    private String mNumber;
    private String mName = "";
    private int mType;
    private String mLabel;
    private long mPersonId;
    private long mRecipientId;
    private byte[] mAvatarData;
    private BitmapDrawable mAvatar;
    private final boolean mIsMe;
    private boolean mIsStale = true;
    private boolean mQueryPending;

    private Contact(String number, boolean isMe) {
        mNumber = number;
        mIsMe = isMe;
    }

    /**
     * Keeps the application context and watches the address book, so cached contacts reload
     * after a change there. A second call only replaces the context.
     */
    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        if (sObserver == null) {
            sObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    invalidateCache();
                }
            };
            ContentResolver resolver = sContext.getContentResolver();
            resolver.registerContentObserver(Contacts.CONTENT_URI, true, sObserver);
            resolver.registerContentObserver(Profile.CONTENT_URI, true, sObserver);
        }
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }

    /**
     * The contact of a phone number or email. With canonical the number is first reduced to its
     * plain form, e.g. "(555) 123-4567" to "5551234567". A contact that is not loaded yet is
     * loaded now when canBlock is true, otherwise in the background.
     */
    public static Contact get(String number, boolean canonical, boolean canBlock) {
        String address = number == null ? "" : number.trim();
        if (canonical && !isEmail(address)) {
            address = PhoneNumberUtils.stripSeparators(address);
        }

        Contact contact = null;
        String key = cacheKey(address);
        synchronized (sCache) {
            List<Contact> candidates = sCache.get(key);
            if (candidates == null) {
                candidates = new ArrayList<>();
                sCache.put(key, candidates);
            }
            for (Contact candidate : candidates) {
                if (sameAddress(candidate.mNumber, address)) {
                    contact = candidate;
                    break;
                }
            }
            if (contact == null) {
                contact = new Contact(address, false);
                candidates.add(contact);
            }
        }
        loadIfStale(contact, canBlock);
        return contact;
    }

    public static Contact getMe(boolean canBlock) {
        return getMe(canBlock, false);
    }

    /**
     * The user's own contact from the device profile. forceReload reads the profile again, e.g.
     * after createOrUpdateUserProfile.
     */
    public static Contact getMe(boolean canBlock, boolean forceReload) {
        Contact me;
        synchronized (sCache) {
            if (sMe == null) {
                sMe = new Contact(SELF_ITEM_KEY, true);
            }
            me = sMe;
        }
        if (forceReload) {
            synchronized (me) {
                me.mIsStale = true;
            }
        }
        loadIfStale(me, canBlock);
        return me;
    }

    /**
     * The contact of the cursor's current row: a phone row of ContactsContract (number in
     * data1) or a Mei user row, which keeps the number in name. Null for a row without number.
     */
    public static Contact from(Context context, Cursor cursor) {
        if (!isInitialized()) {
            init(context);
        }
        int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
        if (numberColumn == -1) {
            numberColumn = cursor.getColumnIndex("name");
        }
        String number = numberColumn == -1 ? null : cursor.getString(numberColumn);
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        Contact contact = get(number, false, false);
        // Until the background load ends, the row's own name and contact id stand in.
        int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
        int idColumn = cursor.getColumnIndex(Phone.CONTACT_ID);
        synchronized (contact) {
            if (contact.mIsStale) {
                if (nameColumn != -1 && cursor.getString(nameColumn) != null) {
                    contact.mName = cursor.getString(nameColumn);
                }
                if (idColumn != -1) {
                    contact.mPersonId = cursor.getLong(idColumn);
                }
            }
        }
        return contact;
    }

    public static void addListener(UpdateListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(UpdateListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /**
     * Every phone contact of the address book, one per number, read once and kept until the
     * address book changes. Null before init or when the address book can't be read.
     */
    public static ContactList getContactsListCache() {
        Context context;
        synchronized (Contact.class) {
            context = sContext;
            if (context == null) {
                return null;
            }
            if (sContactsListCache != null) {
                return sContactsListCache;
            }
        }

        String[] projection = {Phone.NUMBER, Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.TYPE, Phone.LABEL};
        ContactList contacts = new ContactList();
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null,
                Phone.DISPLAY_NAME + " ASC")) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                Contact contact = get(number, false, false);
                synchronized (contact) {
                    if (contact.mIsStale) {
                        contact.mName = cursor.getString(1) == null ? "" : cursor.getString(1);
                        contact.mPersonId = cursor.getLong(2);
                        contact.mType = cursor.getInt(3);
                        contact.mLabel = cursor.getString(4);
                    }
                }
                if (!contacts.contains(contact)) {
                    contacts.add(contact);
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the contacts", e);
            return null;
        }

        synchronized (Contact.class) {
            sContactsListCache = contacts;
        }
        return contacts;
    }

    /**
     * The name, or the number when the contact has none.
     */
    public synchronized String getName() {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public synchronized String getNumber() {
        return mNumber;
    }

    /**
     * "Name <number>" for a named contact, otherwise the number.
     */
    public synchronized String getNameAndNumber() {
        if (TextUtils.isEmpty(mName) || mName.equals(mNumber)) {
            return mNumber;
        }
        return mName + " <" + mNumber + ">";
    }

    public synchronized boolean isNamed() {
        return !TextUtils.isEmpty(mName);
    }

    public boolean isMe() {
        return mIsMe;
    }

    /**
     * The contact's photo, or defaultValue when it has none.
     */
    public synchronized Drawable getAvatar(Context context, Drawable defaultValue) {
        if (mAvatar == null && mAvatarData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(mAvatarData, 0, mAvatarData.length);
            if (bitmap != null) {
                mAvatar = new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return mAvatar != null ? mAvatar : defaultValue;
    }

    /**
     * The encoded photo, or null.
     */
    public synchronized byte[] getAvatarData() {
        return mAvatarData;
    }

    /**
     * True when the address book (or, for getMe, the profile) has this contact.
     */
    public synchronized boolean existsInDatabase() {
        return mPersonId > 0;
    }

    /**
     * Phone type of the number, one of ContactsContract's Phone.TYPE_ values.
     */
    public synchronized int getType() {
        return mType;
    }

    /**
     * Custom label of the number, used with Phone.TYPE_CUSTOM.
     */
    public synchronized String getLabel() {
        return mLabel;
    }

    /**
     * The address book URI of the contact, or null when it is not there.
     */
    public synchronized Uri getUri() {
        return mPersonId > 0 ? ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId) : null;
    }

    public synchronized long getRecipientId() {
        return mRecipientId;
    }

    public synchronized void setRecipientId(long recipientId) {
        mRecipientId = recipientId;
    }

    /**
     * Stores the image at uri as the photo of this address book contact.
     */
    public void setContactPicture(Context context, Uri uri) {
        long personId;
        synchronized (this) {
            personId = mPersonId;
        }
        byte[] photo = readBytes(context, uri);
        if (personId <= 0 || photo == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(personId)}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            long rawContactId = cursor.getLong(0);
            ContentValues values = new ContentValues();
            values.put(Photo.PHOTO, photo);
            putData(resolver, Data.CONTENT_URI, rawContactId, Photo.CONTENT_ITEM_TYPE, values);
        }
        updateAvatar(photo);
    }

    /**
     * Stores the image at uri as the photo of the user's profile, keeping the contact's name and
     * number there.
     */
    public void setUserPicture(Context context, Contact contact, Uri uri) {
        byte[] photo = readBytes(context, uri);
        if (photo == null) {
            return;
        }
        String name;
        synchronized (contact) {
            name = contact.mName;
        }
        createOrUpdateUserProfile(context, TextUtils.isEmpty(name) ? null : name, contact.getNumber(), photo);
        contact.updateAvatar(photo);
    }

    /**
     * Writes the user's profile: display name, mobile number and photo, each only when given. The
     * profile is created when the device has none. getMe(..., true) reads it back.
     */
    public void createOrUpdateUserProfile(Context context, String name, String number, byte[] avatarData) {
        ContentResolver resolver = context.getContentResolver();
        long rawContactId = -1;
        try (Cursor cursor = resolver.query(Profile.CONTENT_RAW_CONTACTS_URI, new String[]{RawContacts._ID},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                rawContactId = cursor.getLong(0);
            }
        }
        if (rawContactId == -1) {
            Uri created = resolver.insert(Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues());
            if (created == null) {
                Log.w(TAG, "the profile could not be created");
                return;
            }
            rawContactId = ContentUris.parseId(created);
        }
        Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(Profile.CONTENT_RAW_CONTACTS_URI, rawContactId),
                RawContacts.Data.CONTENT_DIRECTORY);

        if (!TextUtils.isEmpty(name)) {
            ContentValues values = new ContentValues();
            values.put(StructuredName.DISPLAY_NAME, name);
            putData(resolver, dataUri, rawContactId, StructuredName.CONTENT_ITEM_TYPE, values);
        }
        if (!TextUtils.isEmpty(number) && !SELF_ITEM_KEY.equalsIgnoreCase(number)) {
            ContentValues values = new ContentValues();
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            putData(resolver, dataUri, rawContactId, Phone.CONTENT_ITEM_TYPE, values);
        }
        if (avatarData != null) {
            ContentValues values = new ContentValues();
            values.put(Photo.PHOTO, avatarData);
            putData(resolver, dataUri, rawContactId, Photo.CONTENT_ITEM_TYPE, values);
        }

        synchronized (sCache) {
            if (sMe != null) {
                synchronized (sMe) {
                    sMe.mIsStale = true;
                }
            }
        }
    }

    /**
     * Updates the raw contact's data row of the MIME type, or inserts one when it has none.
     */
    private static void putData(ContentResolver resolver, Uri dataUri, long rawContactId, String mimeType, ContentValues values) {
        long dataId = -1;
        try (Cursor cursor = resolver.query(dataUri, new String[]{Data._ID},
                Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(rawContactId), mimeType}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                dataId = cursor.getLong(0);
            }
        }
        if (dataId != -1) {
            resolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, dataId), values, null, null);
        } else {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, mimeType);
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    private static byte[] readBytes(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            return IOUtils.toByteArray(in);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot read the picture " + uri, e);
            return null;
        }
    }

    private void updateAvatar(byte[] photo) {
        synchronized (this) {
            mAvatarData = photo;
            mAvatar = null;
        }
        notifyListeners(this);
    }

    private static void loadIfStale(Contact contact, boolean canBlock) {
        synchronized (contact) {
            if (!contact.mIsStale || sContext == null) {
                return;
            }
            if (!canBlock) {
                if (contact.mQueryPending) {
                    return;
                }
                contact.mQueryPending = true;
            }
        }
        if (canBlock) {
            load(contact);
        } else {
            sLoader.execute(() -> load(contact));
        }
    }

    /**
     * Reads the contact from the address book (the profile for getMe) and tells the listeners
     * when anything changed.
     */
    private static void load(Contact contact) {
        Context context = sContext;
        int invalidations = sInvalidations;
        Loaded loaded;
        try {
            loaded = contact.mIsMe ? queryProfile(context) : queryAddress(context, contact.getNumber());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "cannot read the contact", e);
            loaded = new Loaded();
        }

        boolean changed;
        synchronized (contact) {
            String number = contact.mIsMe && !TextUtils.isEmpty(loaded.number) ? loaded.number : contact.mNumber;
            changed = !Objects.equals(contact.mName, loaded.name)
                    || contact.mPersonId != loaded.personId
                    || contact.mType != loaded.type
                    || !Objects.equals(contact.mLabel, loaded.label)
                    || !Arrays.equals(contact.mAvatarData, loaded.avatarData)
                    || !Objects.equals(contact.mNumber, number);
            contact.mNumber = number;
            contact.mName = loaded.name;
            contact.mPersonId = loaded.personId;
            contact.mType = loaded.type;
            contact.mLabel = loaded.label;
            if (!Arrays.equals(contact.mAvatarData, loaded.avatarData)) {
                contact.mAvatarData = loaded.avatarData;
                contact.mAvatar = null;
            }
            if (invalidations == sInvalidations) {
                contact.mIsStale = false;
            }
            contact.mQueryPending = false;
        }
        if (changed) {
            notifyListeners(contact);
        }
    }

    private static void notifyListeners(Contact contact) {
        List<UpdateListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<>(sListeners);
        }
        for (UpdateListener listener : listeners) {
            listener.onUpdate(contact);
        }
    }

    /**
     * What one read of the address book found.
     */
    private static class Loaded {
        String number;
        String name = "";
        long personId;
        int type;
        String label;
        byte[] avatarData;
    }

    private static Loaded queryAddress(Context context, String address) {
        Loaded loaded = new Loaded();
        if (TextUtils.isEmpty(address)) {
            return loaded;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        if (isEmail(address)) {
            cursor = resolver.query(Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(address)),
                    new String[]{Email.CONTACT_ID, Email.DISPLAY_NAME, Email.TYPE, Email.LABEL}, null, null, null);
        } else {
            cursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                    new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL}, null, null, null);
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    loaded.personId = cursor.getLong(0);
                    loaded.name = cursor.getString(1) == null ? "" : cursor.getString(1);
                    loaded.type = cursor.getInt(2);
                    loaded.label = cursor.getString(3);
                }
            } finally {
                cursor.close();
            }
        }
        if (loaded.personId > 0) {
            loaded.avatarData = readPhoto(resolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, loaded.personId));
        }
        return loaded;
    }

    private static Loaded queryProfile(Context context) {
        Loaded loaded = new Loaded();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(Profile.CONTENT_URI, new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                loaded.personId = cursor.getLong(0);
                loaded.name = cursor.getString(1) == null ? "" : cursor.getString(1);
            }
        }
        if (loaded.personId <= 0) {
            return loaded;
        }
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY),
                new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL}, Data.MIMETYPE + " = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                loaded.number = cursor.getString(0);
                loaded.type = cursor.getInt(1);
                loaded.label = cursor.getString(2);
            }
        }
        loaded.avatarData = readPhoto(resolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, loaded.personId));
        return loaded;
    }

    private static byte[] readPhoto(ContentResolver resolver, Uri contactUri) {
        try (InputStream in = Contacts.openContactPhotoInputStream(resolver, contactUri)) {
            if (in == null) {
                return null;
            }
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            Log.w(TAG, "cannot read the photo of " + contactUri, e);
            return null;
        }
    }

    /**
     * Forgets every load: cached contacts, the user's own contact and the list reload on their
     * next use.
     */
    private static void invalidateCache() {
        List<Contact> contacts = new ArrayList<>();
        synchronized (sCache) {
            sInvalidations++;
            for (List<Contact> candidates : sCache.values()) {
                contacts.addAll(candidates);
            }
            if (sMe != null) {
                contacts.add(sMe);
            }
        }
        for (Contact contact : contacts) {
            synchronized (contact) {
                contact.mIsStale = true;
            }
        }
        synchronized (Contact.class) {
            sContactsListCache = null;
        }
    }

    private static boolean isEmail(String address) {
        return address.contains("@");
    }

    private static boolean sameAddress(String a, String b) {
        if (isEmail(a) || isEmail(b)) {
            return a.equalsIgnoreCase(b);
        }
        return a.equals(b) || PhoneNumberUtils.compare(a, b);
    }

    /**
     * Last digits of a number, or the lower case address when it has no digits or is an email.
     */
    private static String cacheKey(String address) {
        if (isEmail(address)) {
            return address.toLowerCase();
        }
        StringBuilder digits = new StringBuilder();
        for (char c : address.toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        if (digits.length() == 0) {
            return address.toLowerCase();
        }
        return digits.length() > CACHE_KEY_DIGITS ? digits.substring(digits.length() - CACHE_KEY_DIGITS) : digits.toString();
    }
}
