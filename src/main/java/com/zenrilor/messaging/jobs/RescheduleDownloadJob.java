/*
 * Runs a queued background job that fetches a message through CFirebaseMessagingService and turns
 * the callback into the job's result. scheduleDownloadMessageJob packs the message identifiers
 * into the job extras under fixed keys, and onRunJob reads them back by the same keys, so a key
 * renamed in one place must be renamed in the other. onRunJob blocks its worker thread on a latch
 * until the listener answers or 60 seconds pass.
 */
package com.zenrilor.messaging.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.interfaces.GetMessageResponseListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RescheduleDownloadJob extends Job {
    @Override
    protected void onReschedule(int newJobId) {

    }

    @Override
    protected Result onRunJob(Params params) {

        // A one-element array lets the anonymous listener set the result. It starts as SUCCESS, so
        // if the wait ends with no callback, the job reports SUCCESS.
        final Result[] result = {Result.SUCCESS};
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        bundle = params.getExtras();

        // The defaults -1 and "" mark a missing extra, and the check below tests for them.
        long msgID = bundle.getLong("msgID", -1);
        long channelID = bundle.getLong("channelID", -1);
        String targetNumber = bundle.getString("targetNumber", "");
        String senderNumber = bundle.getString("senderNumber", "");
        String senderFCMID = bundle.getString("senderFCMID", "");
        int isFirstConversation = bundle.getInt("isFirstConversation", 0);
        // channelID is not checked, so -1 is passed on as is. A missing required extra gives
        // FAILURE, which the job library does not retry.
        if(msgID==-1||targetNumber.isEmpty()||senderNumber.isEmpty()||senderFCMID.isEmpty()){
            return Result.FAILURE;
        }else {

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            CFirebaseMessagingService firebaseMessagingService = new CFirebaseMessagingService();
            firebaseMessagingService.getFollowMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID, isFirstConversation, new GetMessageResponseListener() {
                @Override
                public void onSuccess(String msg) {
                    result[0] = Result.SUCCESS;
                    countDownLatch.countDown();
                }

                @Override
                public void onFailure(String err) {
                    // Only this error text, in any letter case, ends the job with FAILURE. Any
                    // other error gives RESCHEDULE, which retries with the backoff set at
                    // scheduling.
                    if(err.equalsIgnoreCase("Non Authentic Call")){
                        result[0] = Result.FAILURE;
                    }
                    else {
                        result[0] = Result.RESCHEDULE;
                    }

                    countDownLatch.countDown();
                }
            });
            // Wait up to 60 seconds for the download result
            try {
                // The boolean that await returns on timeout is ignored. On interrupt, the trace is
                // printed and the current result is returned.
                countDownLatch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            return  result[0];
        }
    }


    /**
     * Schedule a download request for receiving message
     *
     * @param msgID Message ID
     * @param channelID Channel ID
     */
    public static void scheduleDownloadMessageJob(long msgID, long channelID, String targetNumber, String senderNumber, String senderFCMID,int isFirstConversation) {
        // These keys and types must match the getLong, getString and getInt reads in onRunJob.
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        bundle.putLong("msgID", msgID);
        bundle.putLong("channelID", channelID);
        bundle.putString("targetNumber", targetNumber);
        bundle.putString("senderNumber", senderNumber);
        bundle.putString("senderFCMID", senderFCMID);
        bundle.putInt("isFirstConversation", isFirstConversation);
        JobRequest.Builder builder = new JobRequest
                .Builder("job_reschedule_download");

        // After each RESCHEDULE the retry delay starts at 30 s and grows exponentially, so each
        // later retry waits longer.
        builder.setBackoffCriteria(30000L, JobRequest.BackoffPolicy.EXPONENTIAL);
        // The job library builds no job without a window: the first try comes 30 s on, within a minute.
        builder.setExecutionWindow(30000L, 60000L);
        builder.setExtras(bundle);

        // Because the requirement is enforced, the job waits for a connected network before it
        // runs.
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        builder.setRequirementsEnforced(true);
        final JobRequest jobRequest = builder.build();
        jobRequest.schedule();
    }
}
