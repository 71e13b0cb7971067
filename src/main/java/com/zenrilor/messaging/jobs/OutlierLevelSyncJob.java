/*
 * Periodic job that records user-retention milestones in CAPreferences and reports each one once
 * to Firebase Analytics and Branch. The first run stores the first-launch time. Later runs move
 * through the 7-day and then the 30-day milestone, each gated by a stored flag set after its
 * events are logged. Each run takes at most one branch of the chain, so milestones advance one per
 * run. Any exception is sent to Crashlytics and turns the run into FAILURE.
 */
package com.zenrilor.messaging.jobs;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import io.branch.referral.Branch;
import io.branch.referral.util.BranchEvent;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class OutlierLevelSyncJob extends Job {
    /**
     * Assigned inside whichever milestone branch runs. It is not reused across runs.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {

        // Only the catch block sets this to false. Every path that finishes normally reports
        // SUCCESS.
        final boolean[] success = {true};

        try {

            long firstLaunchDate = CAPreferences.getLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH);


            // A stored 0 means no first-launch time was recorded. The first run only stores the
            // current time and returns, so no milestone is checked in the same pass.
            if (firstLaunchDate == 0) {
                // first run only records the launch date
                CAPreferences.setLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                return Result.SUCCESS;
            } else if (!CAPreferences.getBoolean(CAPreference.USER_RETENTION_7_DAYS) &&
                    System.currentTimeMillis() >= firstLaunchDate + TimeUnit.DAYS.toMillis(7)) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle sevenDayBundle = new Bundle();
                sevenDayBundle.putInt("value", 1);
                // Polling_Toggle is "Enabled" when MEI_OPT_OUT_POLLING_FEATURE is true, otherwise
                // "Disabled". The same value is attached to the Branch event below.
                sevenDayBundle.putString("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                mFirebaseAnalytics.logEvent("Seven_Days_Retention", sevenDayBundle);
                // If Branch has no instance, getAutoInstance is tried once with the application.
                // When that still yields none, the Branch event is skipped even though the
                // Firebase event was already logged.
                if (Branch.getInstance() != null) {
                    BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                    branchEvent.logEvent(getContext());
                } else {
                    Branch.getAutoInstance(MessagingApp.getApplication());
                    if (Branch.getInstance() != null) {
                        BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                        branchEvent.logEvent(getContext());
                    }
                }
                // With MEI_OPT_OUT_POLLING_FEATURE set, a second milestone event is sent. Branch
                // receives it without custom data, and Firebase receives it with the same bundle
                // as the 7-day event, including Polling_Toggle.
                if (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)) {
                    if (Branch.getInstance() != null) {
                        BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention_Plus_Polling");
                        branchEvent.logEvent(getContext());
                    } else {
                        Branch.getAutoInstance(MessagingApp.getApplication());
                        if (Branch.getInstance() != null) {
                            BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention_Plus_Polling");
                            branchEvent.logEvent(getContext());
                        }
                    }
                    Bundle retentionBundle = new Bundle();
                    retentionBundle.putInt("value", 1);
                    mFirebaseAnalytics.logEvent("Seven_Days_Retention_Plus_Polling", sevenDayBundle);

                }

                // The flag is set only after all logging. If a logging call throws, the catch
                // returns FAILURE with the flag still unset, so a later run repeats this branch.
                CAPreferences.setBoolean(CAPreference.USER_RETENTION_7_DAYS, true);

            } else if (CAPreferences.getBoolean(CAPreference.USER_RETENTION_7_DAYS)
                    && !CAPreferences.getBoolean(CAPreference.USER_RETENTION_30_DAYS)
                    && System.currentTimeMillis() >= firstLaunchDate + TimeUnit.DAYS.toMillis(30)) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle sevenDayBundle = new Bundle();
                sevenDayBundle.putInt("value", 1);
                sevenDayBundle.putString("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                mFirebaseAnalytics.logEvent("Thirty_Days_Retention", sevenDayBundle);
                if (Branch.getInstance() != null) {
                    BranchEvent branchEvent = new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                    branchEvent.logEvent(getContext());
                } else {
                    Branch.getAutoInstance(MessagingApp.getApplication());
                    if (Branch.getInstance() != null) {
                        BranchEvent branchEvent = new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                        branchEvent.logEvent(getContext());
                    }
                }

                // Once both flags are set, no branch of the chain matches, and later runs do
                // nothing but return SUCCESS.
                CAPreferences.setBoolean(CAPreference.USER_RETENTION_30_DAYS, true);
            }


            // Disabled: each milestone's events are logged once above, on the pass that sets its
            // flag.
            if (false && CAPreferences.getBoolean(CAPreference.USER_RETENTION_30_DAYS)) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle sevenDayBundle = new Bundle();
                sevenDayBundle.putInt("value", 1);
                sevenDayBundle.putString("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                mFirebaseAnalytics.logEvent("Seven_Days_Retention", sevenDayBundle);
                if (Branch.getInstance() != null) {
                    BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                    branchEvent.logEvent(getContext());
                } else {
                    Branch.getAutoInstance(MessagingApp.getApplication());
                    if (Branch.getInstance() != null) {
                        BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                        branchEvent.logEvent(getContext());
                    }
                }
                if (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)) {
                    if (Branch.getInstance() != null) {
                        BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention_Plus_Polling");
                        branchEvent.logEvent(getContext());
                    } else {
                        Branch.getAutoInstance(MessagingApp.getApplication());
                        if (Branch.getInstance() != null) {
                            BranchEvent branchEvent = new BranchEvent("Seven_Days_Retention_Plus_Polling");
                            branchEvent.logEvent(getContext());
                        }
                    }

                    Bundle retentionBundle = new Bundle();
                    retentionBundle.putInt("value", 1);
                    mFirebaseAnalytics.logEvent("Seven_Days_Retention_Plus_Polling", sevenDayBundle);

                }
            } else if (false && CAPreferences.getBoolean(CAPreference.USER_RETENTION_7_DAYS)) {
                // Disabled: the 30-day event is logged once above, when its milestone is reached.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle sevenDayBundle = new Bundle();
                sevenDayBundle.putInt("value", 1);
                sevenDayBundle.putString("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                mFirebaseAnalytics.logEvent("Thirty_Days_Retention", sevenDayBundle);
                if (Branch.getInstance() != null) {
                    BranchEvent branchEvent = new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                    branchEvent.logEvent(getContext());
                } else {
                    Branch.getAutoInstance(MessagingApp.getApplication());
                    if (Branch.getInstance() != null) {
                        BranchEvent branchEvent = new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle", (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled"));
                        branchEvent.logEvent(getContext());
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            // Every exception from the steps above is printed, recorded in Crashlytics and turned
            // into a FAILURE result.
            FirebaseCrashlytics.getInstance().recordException(e);
            success[0] = false;
        }


        return success[0] ? Result.SUCCESS : Result.FAILURE;
    }

    /**
     * No-op when a request with this tag exists. Otherwise it runs every 24 h (86,400,000 ms) with
     * a 2 h (7,200,000 ms) flex window, with no network requirement.
     */
    public static void scheduleOutlierLevelJob() {
        Set<JobRequest> scheduledJobs = JobManager.instance().getAllJobRequestsForTag("job_outlier_level_sync");
        if (!scheduledJobs.isEmpty()) {
            return;
        }

        JobRequest.Builder builder = new JobRequest.Builder("job_outlier_level_sync")
                .setPeriodic(TimeUnit.HOURS.toMillis(24), TimeUnit.HOURS.toMillis(2))
                .setUpdateCurrent(true)
                .setRequirementsEnforced(true);


        builder.build().schedule();
    }
}
