/*
 * One-shot job that rebuilds a CMessage from request extras and hands it to
 * StreamService.makeFeedCalls. scheduleDownloadMessageJob writes four extras under the
 * "job_feed_download" tag, and onRunJob reads the same keys back. The feed call happens only for
 * messages flagged as isME.
 */
package com.zenrilor.messaging.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.zenrilor.messages.improved.StreamService;
import com.zenrilor.messaging.model.CMessage;

public class FeedDownloadJob extends Job {

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {


        PersistableBundleCompat extras = params.getExtras();

        // Defaults when a key is missing: id -1, empty content and date, and isME true.
        long messageToCall = extras.getLong("msgID", -1);
        String sendingPerson = extras.getString("body", "");
        String conversationString = extras.getString("date", "");
        boolean isMe = extras.getBoolean("isME", true);

        // isMe maps to message type 1, otherwise 0. For example, isME=false gives type 0, and the
        // method returns SUCCESS without calling StreamService.
        int type = isMe ? 1 : 0;
        CMessage message = new CMessage();
        message.setLocalMessageId(messageToCall);
        message.setContent(sendingPerson);
        message.setCreatedAt(conversationString);
        message.setMessageType(type);

        if (isMe) {
            StreamService.makeFeedCalls(getContext(), message);
        }

        return Result.SUCCESS;
    }

    /**
     * The keys written here must stay identical to those read in onRunJob, and the tag to
     * MeiJobCreator's case.
     */
    public static void scheduleDownloadMessageJob(long messageId, String body, String date, boolean isMe) {

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("msgID", messageId);
        extras.putString("body", body);
        extras.putString("date", date);
        extras.putBoolean("isME", isMe);

        JobRequest.Builder builder = new JobRequest.Builder("job_feed_download")
                .startNow();

        builder.setExtras(extras);

        builder.build().schedule();
    }

    @Override
    protected void onReschedule(int newJobId) {
        // the rescheduled job has a new ID
    }

}
