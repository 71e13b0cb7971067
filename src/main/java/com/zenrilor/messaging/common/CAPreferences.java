package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the app's default SharedPreferences, keyed by CAPreference. A read returns the
 * preference's default while nothing is stored, and every write is handed to LiveViewManager so
 * the views registered for that preference refresh.
 */
public class CAPreferences {

    private static volatile SharedPreferences sPrefs;
    private static volatile Context sApplicationContext;

    /**
     * MessagingApp calls this from a start-up thread, while other start-up tasks may already be
     * reading; those reads open the same preferences through MessagingApp.getApplication().
     * LiveViewManager starts listening to the same preferences here.
     */
    public static void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        sPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        sApplicationContext = applicationContext;
        LiveViewManager.init(applicationContext);
    }

    /**
     * Follows MessagingApp.getApplication(), so a new application instance (each Robolectric test
     * creates one) is read from at once, before its own init call has run.
     */
    private static SharedPreferences getPrefs() {
        MessagingApp app = MessagingApp.getApplication();
        if (app != null && app != sApplicationContext) {
            init(app);
        }
        return sPrefs;
    }

    public static boolean getBoolean(CAPreference preference) {
        return getPrefs().getBoolean(preference.getKey(), (Boolean) preference.getDefaultValue());
    }

    public static String getString(CAPreference preference) {
        return getPrefs().getString(preference.getKey(), (String) preference.getDefaultValue());
    }

    public static int getInt(CAPreference preference) {
        return getPrefs().getInt(preference.getKey(), (Integer) preference.getDefaultValue());
    }

    public static long getLong(CAPreference preference) {
        return getPrefs().getLong(preference.getKey(), (Long) preference.getDefaultValue());
    }

    /**
     * Returns a new set each time, so callers may change it and store it back with setStringSet.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getStringSet(CAPreference preference) {
        Set<String> stored = getPrefs().getStringSet(preference.getKey(),
                (Set<String>) preference.getDefaultValue());
        return stored != null ? new HashSet<>(stored) : new HashSet<>();
    }

    public static void setBoolean(CAPreference preference, boolean value) {
        getPrefs().edit().putBoolean(preference.getKey(), value).apply();
        LiveViewManager.refreshViews(preference, value);
    }

    /**
     * A null value removes the key, so later reads return the default again.
     */
    public static void setString(CAPreference preference, String value) {
        getPrefs().edit().putString(preference.getKey(), value).apply();
        LiveViewManager.refreshViews(preference, value);
    }

    public static void setInt(CAPreference preference, int value) {
        getPrefs().edit().putInt(preference.getKey(), value).apply();
        LiveViewManager.refreshViews(preference, value);
    }

    public static void setLong(CAPreference preference, long value) {
        getPrefs().edit().putLong(preference.getKey(), value).apply();
        LiveViewManager.refreshViews(preference, value);
    }

    /**
     * The set is copied, because SharedPreferences keeps the instance it is given and callers
     * often go on changing theirs.
     */
    public static void setStringSet(CAPreference preference, Set<String> values) {
        Set<String> copy = values != null ? new HashSet<>(values) : null;
        getPrefs().edit().putStringSet(preference.getKey(), copy).apply();
        LiveViewManager.refreshViews(preference, copy);
    }
}
