/*
 * Daily job that asks UploadUtil to fetch the daily mood message once a day, inside a 09:00–18:00
 * window, while a network connection is available. The static scheduler registers it only if no
 * request with its tag exists yet.
 */
package com.zenrilor.messaging.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DailyMoodJob extends DailyJob {


    @NonNull
    @Override
    protected DailyJobResult onRunDailyJob(@NonNull Params params) {

        // Both callbacks are empty, and the SUCCESS below does not depend on the fetch outcome.
        UploadUtil.fetchDailyMoodMessage(getContext(), new GeneralResponseListener() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFailure(String error) {

            }
        });
        return DailyJobResult.SUCCESS;
    }

    public static void scheduleDailyMoodJob() {
        // Any existing request with this tag makes the call a no-op, so calling it repeatedly (for
        // example on every start) does not stack schedules.
        Set<JobRequest> scheduledJobs = JobManager.instance().getAllJobRequestsForTag("job_daily_mood");
        if (!scheduledJobs.isEmpty()) {
            return;
        }

        JobRequest.Builder builder = new JobRequest.Builder("job_daily_mood")
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true);

        // run once a day between 09:00 and 18:00
        DailyJob.schedule(builder, TimeUnit.HOURS.toMillis(9L),
                TimeUnit.HOURS.toMillis(18L));

    }
}
