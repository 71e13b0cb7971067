/*
 * Drives a two-step icon-colour switch: a PENDING_PACKAGE_CHANGE broadcast stores an activity name
 * in preferences and enables that component, and a later package-changed broadcast launches the
 * stored activity once, marked with the icon-colour-changed extra.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class IconColorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is replaced by an empty one so the action checks below cannot throw; the
        // empty intent matches neither branch.
        if (intent == null) {
            intent = new Intent();
        }

        if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {

            String activity = PreferenceManager.getDefaultSharedPreferences(context).getString("ColorIconReceiver:pending_activity_start", null);

            if (activity != null) {
                // The stored name is cleared before launching, so later package-changed broadcasts
                // do not start the activity again.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ColorIconReceiver:pending_activity_start", null).apply();

                Intent pending = new Intent("com.zenrilor.messaging.action.PENDING_PACKAGE_CHANGE");
                pending.setComponent(new ComponentName(context, activity));
                // NEW_TASK is needed because the activity is started from a receiver's context,
                // not from an activity.
                pending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pending.putExtra("com.zenrilor.messaging.extra.EXTRA_ICON_COLOR_CHANGED", true);
                context.startActivity(pending);

            }
        } else if ("com.zenrilor.messaging.action.PENDING_PACKAGE_CHANGE".equals(intent.getAction())) {

            String compName = intent.getStringExtra("com.zenrilor.messaging.extra.EXTRA_COMPONENT_NAME");

            // Saved before the component is enabled, because the package-changed branch above
            // reads this value to know what to launch.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ColorIconReceiver:pending_activity_start", compName).apply();

            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(new ComponentName(context, compName),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        }
    }
}
