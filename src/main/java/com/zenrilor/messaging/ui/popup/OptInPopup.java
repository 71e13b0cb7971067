/*
 * Decides when to show a reminder dialog about the polling feature, and shows it. app_launched
 * returns early if the reminder was answered or the stored opt-out flag is set. Otherwise it
 * updates a launch counter and first-launch time in CAPreferences and calls
 * showPollingReminderDialog three hours after the first counted launch. Both buttons set the
 * don't-show-again flag. The positive one opens settings with the polling entry highlighted and
 * sends an analytics event.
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

public class OptInPopup {

    /**
     * The context must be a CACompatActivity because the dialog casts it. Passing updateCounter
     * false reads the counters without advancing them.
     */
    public static void app_launched(Context mContext, boolean updateCounter) {
        // Don't do any of this logic if they chose not to see it again.
        if (!CAPreferences.getBoolean(CAPreference.POLLING_REMINDER_DONT_SHOW_AGAIN)) {
            // OR if they opted out of the polling feature.
            if (!CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)) {
                String appTitle = mContext.getResources().getString(R.string.app_name);

                // Get the app's launch count
                long launch_count = CAPreferences.getLong(CAPreference.POLLING_REMINDER_LAUNCH_COUNT);
                // The incremented count is persisted immediately, so launches are counted across
                // restarts.
                if (updateCounter) {
                    launch_count++;
                    CAPreferences.setLong(CAPreference.POLLING_REMINDER_LAUNCH_COUNT, launch_count);
                }

                // Get the date of the first launch
                long date_firstLaunch = CAPreferences.getLong(CAPreference.POLLING_REMINDER_DATE_FIRST_LAUNCH);
                // Zero means no first launch is recorded yet. Only a counted call stores the
                // current time. Otherwise date_firstLaunch stays 0, and the three-hour test passes
                // as soon as launch_count is at least 1.
                if (date_firstLaunch == 0) {
                    if (updateCounter) {
                        date_firstLaunch = System.currentTimeMillis();
                        CAPreferences.setLong(CAPreference.POLLING_REMINDER_DATE_FIRST_LAUNCH, date_firstLaunch);
                    }
                }

                // Wait for at least one launch and three hours before opening.
                if (launch_count >= 1 && System.currentTimeMillis() >= date_firstLaunch + 3 * 60 * 60 * 1000) {
                    // The delay is 3 * 60 * 60 * 1000 = 10,800,000 ms. For example, with the first
                    // counted launch at T, a launch at T + 7,200,000 shows nothing and one at T +
                    // 11,000,000 shows the dialog.
                    showPollingReminderDialog(mContext);
                }
            }
        }
    }

    private static void showPollingReminderDialog(Context mContext) {

        final CADialog dialog = new CADialog();
        // Throws ClassCastException if the context is not a CACompatActivity.
        dialog.setContext((CACompatActivity) mContext);

        dialog.setTitle(mContext.getResources().getString(R.string.polling_reminder_title));
        dialog.setMessage(mContext.getResources().getString(R.string.polling_reminder_body));
        // The dialog is closed only through its buttons, and each one sets
        // POLLING_REMINDER_DONT_SHOW_AGAIN, which ends the reminder for good.
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no_thanks, v -> {
            CAPreferences.setBoolean(CAPreference.POLLING_REMINDER_DONT_SHOW_AGAIN, true);
            dialog.dismiss();
        });
        dialog.setPositiveButton(R.string.go_settings, v -> {

            CAPreferences.setBoolean(CAPreference.POLLING_REMINDER_DONT_SHOW_AGAIN, true);

            // Open settings with the polling option highlighted.

            Intent intent = new Intent(mContext, SettingsActivity.class);
            // The settings screen loads the preference XML given under "category" and highlights
            // the polling entry.
            intent.putExtra("category", R.xml.settings_crushh);
            intent.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_JUST_POLLING);
            mContext.startActivity(intent);

            // Fire analytics event.

            Tracker mTracker = MessagingApp.getApplication().getDefaultTracker();
            // Build and send an Event.
            mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Polling Reminder Dialog")
                            .setAction("Go Settings")
                            .setLabel("Polling")
                            .build());


            // The dismiss comes after the settings screen starts and the event is sent, and it
            // uses the captured final dialog reference.
            dialog.dismiss();
        });

        dialog.show();
    }

}
