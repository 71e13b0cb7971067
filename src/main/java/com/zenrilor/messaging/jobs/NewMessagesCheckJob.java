package com.zenrilor.messaging.jobs;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.handler.InsertMessageNotifyHandler;
import com.zenrilor.messaging.service.UnreadBadgeService;
import com.zenrilor.messaging.utils.Utils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Periodic job for tag "job_new_messages_check". Once the local database is synced, only this
 * app's receivers add new messages to it, and they get messages only while the app is the default
 * SMS app. Each run therefore copies into the local database the incoming SMS that reached the
 * system inbox since the previous run while another app was the default.
 */
public class NewMessagesCheckJob extends Job {

    public static final String TAG = "job_new_messages_check";

    private static final String PREFS_NAME = "new_messages_check";
    /**
     * Date (ms since the epoch) of the newest system inbox message already accounted for.
     */
    private static final String KEY_LAST_CHECKED = "last_checked_date";

    private static final String[] INBOX_PROJECTION = {
            Telephony.Sms.THREAD_ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.SUBSCRIPTION_ID,
            Telephony.Sms.CREATOR
    };

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastChecked = prefs.getLong(KEY_LAST_CHECKED, 0L);

        // Before the sync there is no local database to keep up; the sync itself imports
        // everything.
        if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            return Result.SUCCESS;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return Result.SUCCESS;
        }
        // The first run only sets the mark; older messages came in with the sync. While this app
        // is the default, its receivers store every message as it arrives, so those are skipped below.
        if (lastChecked == 0L) {
            prefs.edit().putLong(KEY_LAST_CHECKED, now).apply();
            return Result.SUCCESS;
        }

        long newest = lastChecked;
        int imported = 0;
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, INBOX_PROJECTION,
                Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(lastChecked)}, Telephony.Sms.DATE + " ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long threadId = cursor.getLong(0);
                    String address = cursor.getString(1);
                    String body = cursor.getString(2);
                    long date = cursor.getLong(3);
                    int subscriptionId = cursor.isNull(4) ? -1 : cursor.getInt(4);
                    newest = Math.max(newest, date);
                    if (address == null || body == null || context.getPackageName().equals(cursor.getString(5))) {
                        continue;
                    }
                    // Negative results mean the message was not kept or belongs to a muted
                    // conversation; either way it is accounted for.
                    InsertMessageNotifyHandler.insertSms(context, address, body, subscriptionId, threadId);
                    imported++;
                }
            }
        }
        prefs.edit().putLong(KEY_LAST_CHECKED, newest).apply();

        if (imported > 0) {
            UnreadBadgeService.update(context);
        }
        return Result.SUCCESS;
    }

    /**
     * Schedules the check every 15 minutes (the shortest period the job library allows), with a
     * 5-minute window. A check already scheduled is left as it is.
     */
    public static void scheduleNewMessageCheckJob() {
        Set<JobRequest> scheduledJobs = JobManager.instance().getAllJobRequestsForTag(TAG);
        if (!scheduledJobs.isEmpty()) {
            return;
        }

        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15L), TimeUnit.MINUTES.toMillis(5L))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
