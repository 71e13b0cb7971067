package com.zenrilor.host;

import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's job scheduler: Robolectric's keeps the jobs the app schedules; this one also keeps
 * the work queued for them (robolectric.properties installs the shadow) and runs each job's service
 * once its delay (or, for a periodic job, its interval) has passed on the clock.
 */
public class Jobs {

    private static final Map<Integer, Deque<JobWorkItem>> work = new HashMap<>();
    private static final Map<Integer, Long> due = new HashMap<>();

    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(item);
            }
            return super.enqueue(job, item);
        }
    }

    /** Runs the jobs that are due; true when one ran. */
    static boolean runDue(Context app) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        long now = SystemClock.elapsedRealtime();
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            long at = due.computeIfAbsent(job.getId(), id -> now + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
            if (at > now) continue;
            if (job.isPeriodic()) {
                due.put(job.getId(), now + job.getIntervalMillis());
            } else {
                due.remove(job.getId());
                scheduler.cancel(job.getId());
            }
            run(job);
            ran = true;
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private static void run(JobInfo job) throws Exception {
        Intent intent = new Intent().setComponent(job.getService());
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        JobParameters params = new JobParameters(new Callback(), "", job.getId(), job.getExtras(), job.getTransientExtras(),
                job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null, null);
        System.out.println("[host] job " + type.getName());
        IJobService.Stub.asInterface(service.onBind(intent)).startJob(params);
    }

    /** What the job's service reports back: it takes its queued work from here. */
    private static class Callback extends IJobCallback.Stub {
        @Override
        public JobWorkItem dequeueWork(int jobId) {
            synchronized (work) {
                Deque<JobWorkItem> queue = work.get(jobId);
                return queue == null ? null : queue.poll();
            }
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            return true;
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long download, long upload) {
        }

        @Override
        public void setNotification(int jobId, int id, Notification notification, int policy) {
        }
    }
}
