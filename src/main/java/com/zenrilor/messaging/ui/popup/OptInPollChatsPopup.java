/*
 * Decides when to show a reminder dialog that invites the user to turn on follow-on discussion
 * polling, and shows it. app_launched returns early if the reminder was answered or the user
 * already opted in. Otherwise it updates a stored launch count and first-launch time and calls
 * showPollingReminderDialog once a day has passed since the first counted launch. Both dialog
 * buttons set the don't-show-again flag. The positive one also opens settings with the follow-on
 * discussion entry highlighted.
 */
package com.zenrilor.messaging.ui.popup;

import android.content.Context;
import android.content.Intent;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.settings.SettingsActivity;
import com.zenrilor.messaging.ui.settings.SettingsFragment;

public class OptInPollChatsPopup {

    /**
     * The context must be a CACompatActivity for the dialog's cast to succeed. With updateCounter
     * false, the stored counters are only read, so a recheck does not count as a launch.
     */
    public static void app_launched(Context mContext, boolean updateCounter) {
        // Don't do any of this logic if they chose not to see it again.
        if (!CAPreferences.getBoolean(CAPreference.POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN)) {
            // OR if they already opted into it.
            if (!CAPreferences.getBoolean(CAPreference.OPT_INTO_FOLLOW_ON_DISCUSSION_POLLING)) {
                String appTitle = mContext.getResources().getString(R.string.app_name);

                // Get the app's launch count
                long launch_count = CAPreferences.getLong(CAPreference.POLLING_CHAT_REMINDER_LAUNCH_COUNT);
                // The launch count is saved right away, so counted calls add up across app
                // restarts.
                if (updateCounter) {
                    launch_count++;
                    CAPreferences.setLong(CAPreference.POLLING_CHAT_REMINDER_LAUNCH_COUNT, launch_count);
                }

                // Get the date of the first launch
                long date_firstLaunch = CAPreferences.getLong(CAPreference.POLLING_CHAT_REMINDER_DATE_FIRST_LAUNCH);
                // A stored zero means no first launch is recorded. Only a counted call records the
                // current time. On an uncounted call the value stays 0, and the one-day test then
                // passes whenever launch_count is at least 1.
                if (date_firstLaunch == 0) {
                    if (updateCounter) {
                        date_firstLaunch = System.currentTimeMillis();
                        CAPreferences.setLong(CAPreference.POLLING_CHAT_REMINDER_DATE_FIRST_LAUNCH, date_firstLaunch);
                    }
                }

                // Wait for at least one launch and one day before opening.
                if (launch_count >= 1 && System.currentTimeMillis() >= date_firstLaunch + 1 * 24 * 60 * 60 * 1000) {
                    // The check needs now ≥ firstLaunch + 86,400,000 ms. For example, a first
                    // launch at T and a later launch at T + 100,000,000 shows the dialog.
                    showPollingReminderDialog(mContext);
                }
            }
        }
    }

    private static void showPollingReminderDialog(Context mContext) {

        final CADialog dialog = new CADialog();
        // Throws ClassCastException if the context is not a CACompatActivity.
        dialog.setContext((CACompatActivity) mContext);

        dialog.setTitle(mContext.getResources().getString(R.string.polling_chat_reminder_title));
        dialog.setMessage(mContext.getResources().getString(R.string.polling_chat_reminder_body));
        // The dialog can only be closed by its buttons, and each button sets the flag that stops
        // app_launched from running its logic again.
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.no_thanks, v -> {
            CAPreferences.setBoolean(CAPreference.POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN, true);
            dialog.dismiss();
        });
        dialog.setPositiveButton(R.string.go_settings, v -> {

            CAPreferences.setBoolean(CAPreference.POLLING_CHAT_REMINDER_DONT_SHOW_AGAIN, true);

            // Open settings with the follow-on discussion option highlighted.

            Intent intent = new Intent(mContext, SettingsActivity.class);
            intent.putExtra("category", R.xml.settings_crushh);
            // The settings screen loads the preference XML given under "category" and highlights
            // the follow-on discussion entry.
            intent.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_FOLLOW_ON_DISCUSSION);
            mContext.startActivity(intent);
            dialog.dismiss();
        });

        dialog.show();
    }

}
