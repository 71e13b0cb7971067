/*
 * Android-job task that changes the app icon through ThemeManager. The static scheduler packs
 * colours into extras under a fixed tag; onRunJob reads them back and passes the background value
 * on.
 */
package com.zenrilor.messaging.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.zenrilor.ThemeManager;

public class ChangeIconColorJob extends Job {

    @Override
    protected Result onRunJob(Params params) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // The bundle built on the line above is replaced by the scheduled request's extras.
        extras =  params.getExtras();

        // A missing key falls back to "Default".
        String backGroundColor = extras.getString("backGroundColor","Default");
        int foreGroundColor = extras.getInt("foreGroundColor", ThemeManager.DEFAULT_COLOR);

        ThemeManager.changeIcon(getContext(), backGroundColor);

        return Result.SUCCESS;
    }

    /**
     * These keys must match the ones read in onRunJob: "backGroundColor", "foreGroundColor".
     */
    public static void scheduleChangeIconColorJob(String backGroundColor, int foreGroundColor) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("backGroundColor", backGroundColor);
        extras.putInt("foreGroundColor", foreGroundColor);

        // The tag must match the "job_change_icon_color" case in MeiJobCreator, and startNow asks
        // for an immediate single run.
        new JobRequest.Builder("job_change_icon_color")
                .startNow()
                .setExtras(extras)
                .build()
                .schedule();
    }

    @Override
    protected void onReschedule(int newJobId) {
        // the rescheduled job has a new ID
    }

}
