/*
 * Decides when to prompt the user to rate the app, and schedules the next prompt from the answer.
 * app_launched counts launches and records a first-launch time in CAPreferences. It shows the
 * dialog once a day has passed since that time. The buttons either stop prompts for good after
 * opening the store listing, or move the stored first-launch time into the future so that the same
 * one-day check delays the next prompt. The neutral button gives a shorter delay on its first use
 * than on later uses.
 */
package com.zenrilor.messaging.ui.popup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.personality.FeedbackActivity;

/**
 * Prompts the user to rate the app, send feedback, or be asked again later.
 */
public class Rater {

    /**
     * The context must be a CACompatActivity for the dialog's cast. With updateCounter false, the
     * counters are only read and not advanced.
     */
    public static void app_launched(Context mContext, boolean updateCounter) {
        // Don't do any of this logic if they chose not to receive prompts.
        if (CAPreferences.getBoolean(CAPreference.RATER_DONT_SHOW_AGAIN)) {
            // The rate-now button sets this flag, after which no prompt logic runs.
            return;
        }
        String appTitle = mContext.getResources().getString(R.string.app_name);

        // Get the app's launch count
        long launch_count = CAPreferences.getLong(CAPreference.RATER_LAUNCH_COUNT);
        if (updateCounter) {
            launch_count++;
            CAPreferences.setLong(CAPreference.RATER_LAUNCH_COUNT, launch_count);
        }

        // Get the date of the first launch
        long date_firstLaunch = CAPreferences.getLong(CAPreference.RATER_DATE_FIRST_LAUNCH);
        // Zero means no time is stored. Only a counted call records now. The dialog buttons
        // overwrite this value with a future time to postpone the next prompt.
        if (date_firstLaunch == 0) {
            if (updateCounter) {
                date_firstLaunch = System.currentTimeMillis();
                CAPreferences.setLong(CAPreference.RATER_DATE_FIRST_LAUNCH, date_firstLaunch);
            }
        }

        // Wait for at least one launch and one day before opening.
        if (launch_count >= 1 && System.currentTimeMillis() >= date_firstLaunch + 1 * 24 * 60 * 60 * 1000) {
            // The dialog shows when now ≥ RATER_DATE_FIRST_LAUNCH + 86,400,000 ms. After a button
            // pushes the stored time ahead by D, the next prompt waits D plus one day.
            showRateDialog(mContext);
        }
    }

    private static void showRateDialog(Context mContext) {

        final CADialog dialog = new CADialog();
        // Throws ClassCastException if the context is not a CACompatActivity.
        dialog.setContext((CACompatActivity) mContext);

        dialog.setTitle(mContext.getResources().getString(R.string.rate_title));
        dialog.setMessage(mContext.getResources().getString(R.string.rate_body));
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.rate_text_5, v -> {
            // The 30L keeps the product in long: 30 days is 2,592,000,000 ms, which is more than
            // the int maximum of 2,147,483,647. With the one-day wait added, the next prompt comes
            // 31 days later, and prompts stay enabled.
            long date_firstLaunch = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
            CAPreferences.setLong(CAPreference.RATER_DATE_FIRST_LAUNCH, date_firstLaunch);
            dialog.dismiss();

            // Start the feedback activity.
            mContext.startActivity(new Intent(mContext, FeedbackActivity.class));

        });
        dialog.setNeutralButton(R.string.rate_text_4, v -> {

            // If this is the first time, then we want to hit them quick.
            if (!CAPreferences.getBoolean(CAPreference.RATER_ALREADY_SKIPPED_1ST_TIME)) {
                // On the first skip, the stored time moves 259,200,000 ms (3 days) ahead, so the
                // prompt comes back after 4 days, and the skip flag is set. Each later skip moves
                // it 30 days ahead, so the prompt comes back after 31 days.
                long date_firstLaunch = System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000;
                CAPreferences.setLong(CAPreference.RATER_DATE_FIRST_LAUNCH, date_firstLaunch);
                CAPreferences.setBoolean(CAPreference.RATER_ALREADY_SKIPPED_1ST_TIME, true);
            } else {
                // Prompt them again in a month.
                long date_firstLaunch = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
                CAPreferences.setLong(CAPreference.RATER_DATE_FIRST_LAUNCH, date_firstLaunch);
            }
            dialog.dismiss();
        });
        dialog.setPositiveButton(R.string.rate_now, v -> {
            // This flag is set before the store opens, so this answer ends the prompts even if the
            // store fails to launch.
            CAPreferences.setBoolean(CAPreference.RATER_DONT_SHOW_AGAIN, true);
            Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_DOCUMENT is only available from Lollipop on, so older versions get
            // only the no-history and multiple-task flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            try {
                mContext.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // If no app handles the market scheme, the fallback opens the store's web page for
                // the same package id.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
            }

            // Fire analytics event.

            Tracker mTracker = MessagingApp.getApplication().getDefaultTracker();
            // Build and send an Event.
            mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Rater Dialog")
                            .setAction("Yes")
                            .setLabel("Rater")
                            .build());


            // The dialog is dismissed after the store activity starts and the "Yes" event is sent.
            dialog.dismiss();
        });

        dialog.show();
    }

}
