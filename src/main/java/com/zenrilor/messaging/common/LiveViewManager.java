package com.zenrilor.messaging.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.LiveView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps views in step with the preferences they show. A LiveView registered for a CAPreference
 * runs once at registration and again, on the main thread, each time the preference's value
 * changes, whether CAPreferences wrote it or something else wrote the default SharedPreferences
 * (a settings screen, for one). Owners are held weakly: a registration ends once its owner is
 * garbage collected, or is (or belongs to) a destroyed activity or fragment.
 */
public class LiveViewManager {

    // Stands for "no stored value" in sDispatchedValues, which cannot hold null.
    private static final Object NO_VALUE = new Object();

    private static final Map<CAPreference, List<Registration>> sRegistrations =
            new EnumMap<>(CAPreference.class);
    private static final Map<String, CAPreference> sPreferencesByKey = new HashMap<>();
    // The last value views were refreshed for, per key. A CAPreferences write refreshes at once
    // and is then reported again by the SharedPreferences listener; the second report finds the
    // same value here and is dropped.
    private static final Map<String, Object> sDispatchedValues = new ConcurrentHashMap<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    // SharedPreferences holds its listeners weakly, so this field keeps the listener alive.
    private static final SharedPreferences.OnSharedPreferenceChangeListener sListener =
            LiveViewManager::onSharedPreferenceChanged;
    private static SharedPreferences sListenedPrefs;

    static {
        for (CAPreference preference : CAPreference.values()) {
            sPreferencesByKey.put(preference.getKey(), preference);
        }
    }

    /**
     * Starts listening to the default SharedPreferences, so changes made without CAPreferences
     * reach the registered views too. A later call for the same preferences does nothing; one for
     * another application instance (as each Robolectric test creates) moves the listener there.
     */
    public static synchronized void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == sListenedPrefs) {
            return;
        }
        if (sListenedPrefs != null) {
            sListenedPrefs.unregisterOnSharedPreferenceChangeListener(sListener);
            // The values recorded came from the other preferences.
            sDispatchedValues.clear();
        }
        sListenedPrefs = prefs;
        prefs.registerOnSharedPreferenceChangeListener(sListener);
    }

    /**
     * Calls liveView now, on the calling thread, and then on the main thread after every change
     * of preference, for as long as owner lives. A null owner keeps the registration for the
     * life of the process. The LiveView itself is held strongly, since callers pass lambdas and
     * anonymous objects that nothing else references.
     */
    public static void registerView(CAPreference preference, Object owner, LiveView liveView) {
        synchronized (sRegistrations) {
            removeEndedRegistrations();
            List<Registration> registrations = sRegistrations.get(preference);
            if (registrations == null) {
                registrations = new ArrayList<>();
                sRegistrations.put(preference, registrations);
            }
            registrations.add(new Registration(owner, liveView));
        }
        liveView.refresh(preference.getKey());
    }

    /**
     * Called by the CAPreferences setters with the value just written.
     */
    static void refreshViews(CAPreference preference, Object value) {
        if (markDispatched(preference.getKey(), value)) {
            dispatch(preference);
        }
    }

    private static void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) {
            // From Android 11 a clear() is reported with a null key: any preference may be back
            // at its default.
            sDispatchedValues.clear();
            List<CAPreference> registered;
            synchronized (sRegistrations) {
                registered = new ArrayList<>(sRegistrations.keySet());
            }
            for (CAPreference preference : registered) {
                dispatch(preference);
            }
            return;
        }
        CAPreference preference = sPreferencesByKey.get(key);
        if (preference != null && markDispatched(key, sharedPreferences.getAll().get(key))) {
            dispatch(preference);
        }
    }

    /**
     * Records value as the one views are refreshed for, and tells whether it differs from the
     * value recorded before.
     */
    private static boolean markDispatched(String key, Object value) {
        Object current = value != null ? value : NO_VALUE;
        Object previous = sDispatchedValues.put(key, current);
        return !current.equals(previous);
    }

    private static void dispatch(CAPreference preference) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshRegistered(preference);
        } else {
            sMainHandler.post(() -> refreshRegistered(preference));
        }
    }

    private static void refreshRegistered(CAPreference preference) {
        List<LiveView> liveViews = new ArrayList<>();
        synchronized (sRegistrations) {
            List<Registration> registrations = sRegistrations.get(preference);
            if (registrations == null) {
                return;
            }
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                if (registration.hasEnded()) {
                    iterator.remove();
                } else {
                    liveViews.add(registration.mLiveView);
                }
            }
        }
        // Called outside the lock, so a LiveView may register further views.
        for (LiveView liveView : liveViews) {
            liveView.refresh(preference.getKey());
        }
    }

    // Caller holds the sRegistrations lock.
    private static void removeEndedRegistrations() {
        for (List<Registration> registrations : sRegistrations.values()) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().hasEnded()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * An activity or fragment is over once destroyed, a fragment also once removed. A view or
     * view holder is over with the activity it was inflated in. Other owners are only over when
     * collected.
     */
    private static boolean isDestroyed(Object owner) {
        if (owner instanceof androidx.fragment.app.Fragment && !((androidx.fragment.app.Fragment) owner).isAdded()) {
            // A removed fragment's lifecycle starts again at INITIALIZED, as if it were new.
            return true;
        }
        if (owner instanceof LifecycleOwner) {
            return ((LifecycleOwner) owner).getLifecycle().getCurrentState()
                    == Lifecycle.State.DESTROYED;
        }
        if (owner instanceof Activity) {
            return ((Activity) owner).isDestroyed();
        }
        if (owner instanceof android.app.Fragment) {
            // A platform fragment loses its activity only when it is detached for good.
            Activity activity = ((android.app.Fragment) owner).getActivity();
            return activity == null || activity.isDestroyed();
        }
        if (owner instanceof RecyclerView.ViewHolder) {
            owner = ((RecyclerView.ViewHolder) owner).itemView;
        }
        if (owner instanceof View) {
            Activity activity = findActivity(((View) owner).getContext());
            return activity != null && activity.isDestroyed();
        }
        return false;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static class Registration {
        // Null for a registration without owner, which never ends.
        private final WeakReference<Object> mOwner;
        private final LiveView mLiveView;

        Registration(Object owner, LiveView liveView) {
            mOwner = owner != null ? new WeakReference<>(owner) : null;
            mLiveView = liveView;
        }

        boolean hasEnded() {
            if (mOwner == null) {
                return false;
            }
            Object owner = mOwner.get();
            return owner == null || isDestroyed(owner);
        }
    }
}
