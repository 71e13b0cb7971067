/*
 * Decides when to show a reminder dialog that invites the user to turn on location polling, and
 * shows it. app_launched keeps a launch counter and a first-launch timestamp in CAPreferences. It
 * returns without doing anything once the user has answered the reminder or already opted in.
 * Otherwise it calls showPollingReminderDialog when at least one launch has been counted and a day
 * has passed. Both dialog buttons set the don't-show-again flag. The positive button also opens
 * the settings screen on the location polling entry and sends an analytics event.
 */
package com.zenrilor.messaging.ui.popup;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.settings.SettingsActivity;
import com.zenrilor.messaging.ui.settings.SettingsFragment;

public class OptInLocationBasedPopup {

    /**
     * The context must be a CACompatActivity, because the dialog path casts it. Passing
     * updateCounter false reads the stored counters without changing them, so a caller can recheck
     * the gate without counting an extra launch.
     */
    public static void app_launched(Context mContext, boolean updateCounter) {
        // Don't do any of this logic if they chose not to see it again.
        if (!CAPreferences.getBoolean(CAPreference.POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN)) {
            // OR if they already opted into it.
            if (!CAPreferences.getBoolean(CAPreference.OPT_INTO_LOCATION_POLLING)) {
                String appTitle = mContext.getResources().getString(R.string.app_name);

                // Get the app's launch count
                long launch_count = CAPreferences.getLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_LAUNCH_COUNT);
                // The incremented count is written back at once, so each counted call is kept
                // across restarts even when no dialog follows.
                if (updateCounter) {
                    launch_count++;
                    CAPreferences.setLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_LAUNCH_COUNT, launch_count);
                }

                // Get the date of the first launch
                long date_firstLaunch = CAPreferences.getLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_DATE_FIRST_LAUNCH);
                // Zero means no first-launch time has been stored yet. The time is recorded only
                // on a counted call. With updateCounter false, date_firstLaunch stays 0, so the
                // one-day test below passes as soon as launch_count is at least 1.
                if (date_firstLaunch == 0) {
                    if (updateCounter) {
                        date_firstLaunch = System.currentTimeMillis();
                        CAPreferences.setLong(CAPreference.POLLING_LOCATION_BASED_REMINDER_DATE_FIRST_LAUNCH, date_firstLaunch);
                    }
                }

                // Wait for at least one launch and one day before opening.
                if (launch_count >= 1 && System.currentTimeMillis() >= date_firstLaunch + 1 * 24 * 60 * 60 * 1000) {
                    // The delay is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
                    // For example, with the first counted launch at time T, a launch at T +
                    // 90,000,000 shows the dialog and one at T + 3,600,000 does not.
                    showPollingReminderDialog(mContext);
                }
            }
        }
    }

    private static void showPollingReminderDialog(Context mContext) {

        final CADialog dialog = new CADialog();
        // Throws ClassCastException if the context is not a CACompatActivity.
        dialog.setContext((CACompatActivity) mContext);

        dialog.setTitle(mContext.getResources().getString(R.string.polling_location_reminder_title));
        dialog.setMessage(mContext.getResources().getString(R.string.polling_location_reminder_body));
        // The dialog closes only through its two buttons, and both set the flag that makes
        // app_launched skip everything from then on.
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no_thanks, v -> {
            CAPreferences.setBoolean(CAPreference.POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN, true);
            dialog.dismiss();
        });
        dialog.setPositiveButton(R.string.go_settings, v -> {

            CAPreferences.setBoolean(CAPreference.POLLING_LOCATION_REMINDER_DONT_SHOW_AGAIN, true);

            // Open settings with the location polling option highlighted.

            Intent intent = new Intent(mContext, SettingsActivity.class);
            // The settings screen reads both extras: "category" holds the XML resource id of the
            // preference screen to load, and the highlight argument selects the location polling
            // entry.
            intent.putExtra("category", R.xml.settings_crushh);
            intent.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_LOCATION_POLLING);
            mContext.startActivity(intent);

            // Fire analytics event.

            Tracker mTracker = MessagingApp.getApplication().getDefaultTracker();
            // Build and send an Event.
            mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Polling Location Reminder Dialog")
                            .setAction("Go Settings")
                            .setLabel("Polling")
                            .build());


            // The dismiss comes after the settings activity starts and the event is sent. It uses
            // the final dialog reference that the lambda captures.
            dialog.dismiss();
        });

        dialog.show();
    }

}
