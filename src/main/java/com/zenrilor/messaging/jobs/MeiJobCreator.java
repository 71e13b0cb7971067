/*
 * Android-job factory that turns a request tag into a fresh job instance each time the job manager
 * asks. Each tag string here must equal the one used by the matching schedule method. An unknown
 * tag yields null, which tells the manager this creator does not handle it.
 */
package com.zenrilor.messaging.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class MeiJobCreator implements JobCreator {


    @Override
    public Job create(@NonNull String tag) {
        // Seven tags are handled. A new instance per call keeps per-run state, such as
        // LocationSyncJob's latch, from carrying over between runs.
        switch (tag) {

            case "job_new_messages_check":
                return new NewMessagesCheckJob();

            case "job_feed_download":
                return new FeedDownloadJob();

            case "job_reschedule_download":
                return new RescheduleDownloadJob();

            case "job_change_icon_color":
                return new ChangeIconColorJob();

            case "job_daily_mood":
                return new DailyMoodJob();

            case "job_location_sync":
                return new LocationSyncJob();

            case "job_outlier_level_sync":
                return new OutlierLevelSyncJob();

            default:
                return null;
        }
    }

}
